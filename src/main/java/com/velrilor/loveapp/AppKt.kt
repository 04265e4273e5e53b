@file:JvmName("AppKt")

package com.velrilor.loveapp

/**
 * Holds "sent" after open_app has been reported; a missing or blank value means the event is still
 * due.
 */
const val APP_FIRST_LAUNCH_KEY = "app_first_launch"
