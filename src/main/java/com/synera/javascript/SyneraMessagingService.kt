package com.synera.javascript

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Receives the push token; getFCMToken hands it to the page.
 */
class SyneraMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Cache.fcm = token
    }
}
