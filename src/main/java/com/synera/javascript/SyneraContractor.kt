package com.synera.javascript

import android.content.Intent

/**
 * What the bridge asks of the activity that hosts its WebView.
 */
interface SyneraContractor {

    /** Shows a load error of the page's own host. */
    fun error(error: String)

    /** Starts an intent whose result comes back to the bridge (the page's file chooser). */
    fun start(intent: Intent)
}
