/*
 * Declares a log tag string at package level, usable by any file in this package.
 */
package com.velrilor.loveapp.ui

const val LOG_TAG = "WebViewInterface"
