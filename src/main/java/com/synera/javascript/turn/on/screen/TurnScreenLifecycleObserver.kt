package com.synera.javascript.turn.on.screen

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.lifecycle.LifecycleObserver

/**
 * Keeps the activity's screen on, or lets it go.
 */
class TurnScreenLifecycleObserver(private val context: Context) : LifecycleObserver {

    /** The page calls from its own thread; the window changes on the UI thread. */
    fun turnScreen(on: Boolean) {
        val activity = context as Activity
        activity.runOnUiThread {
            if (on) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
