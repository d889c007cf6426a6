package com.synera.javascript.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Locale

/**
 * Owns the text-to-speech engine for the activity's life.
 */
class TextToSpeechLifecycleObserver(context: Context) : DefaultLifecycleObserver {

    private val tts = TextToSpeech(context) {}

    /** Says text in the language of the tag lang ("th", "en-US"). */
    fun speak(text: String, lang: String) {
        tts.language = Locale.forLanguageTag(lang)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        tts.shutdown()
    }
}
