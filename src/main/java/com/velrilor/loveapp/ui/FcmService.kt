/*
 * Declares a Firebase Cloud Messaging service with only inherited behavior.
 */
package com.velrilor.loveapp.ui

import com.google.firebase.messaging.FirebaseMessagingService

class FcmService : FirebaseMessagingService()
