package com.synera.javascript

/**
 * What the app keeps while it runs: the push token (null until one arrives) and whether the page has had it.
 */
object Cache {
    var fcm: String? = null
    var saved = false
}
