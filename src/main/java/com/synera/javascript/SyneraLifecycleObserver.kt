package com.synera.javascript

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Hands the activity's resume, pause and destroy on to the bridge.
 */
class SyneraLifecycleObserver(private val synera: SyneraJavascript) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) = synera.resume()

    override fun onPause(owner: LifecycleOwner) = synera.pause()

    override fun onDestroy(owner: LifecycleOwner) = synera.destroy()
}
