package com.synera.javascript

import android.content.Context
import android.net.ConnectivityManager

object Internet {

    /** True when the active network is connected and so can reach the internet. */
    @Suppress("DEPRECATION")
    fun connected(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
