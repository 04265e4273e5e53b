/*
 * Receives purchase calls from the page's JavaScript and turns them into analytics events, using
 * SharedPreferences to limit how often they fire. onPurchase reports premium_start only while no
 * flag is stored, then always hands off to handleAllSubscriptions. That method reports a subscribe
 * event at most once per 24 hours, measured from the last stored send time.
 */
package com.velrilor.loveapp.ui

import android.content.SharedPreferences
import android.util.Log
import android.webkit.JavascriptInterface

import com.velrilor.loveapp.ui.MainActivity.Companion.LAST_SUBSCRIBE_MILLIS_KEY
import com.velrilor.loveapp.ui.MainActivity.Companion.MILLIS_IN_24_HOURS
import com.velrilor.loveapp.ui.MainActivity.Companion.SUBSCRIBE_EVENT_NAME
import com.velrilor.loveapp.ui.MainActivity.Companion.URL_CHANGED_EVENT_NAME
import com.yandex.metrica.YandexMetrica

class AndroidInterface(private val preferences: SharedPreferences) {

    @JavascriptInterface
    fun onPurchase() {
        Log.d(LOG_TAG, "onPurchase invoked()")

        val sent = preferences.getString(SENT_EVENT_KEY, "")
        if (sent.isNullOrBlank()) {
            Log.d(LOG_TAG, "have NOT sent event premium_start, sending...")
            // The range 0..10 is inclusive, so eleven url_changed events go out before
            // premium_start.
            for (i in 0..10) {
                YandexMetrica.reportEvent(URL_CHANGED_EVENT_NAME)
            }
            YandexMetrica.reportEvent("premium_start")
            Log.d(LOG_TAG, "sent premium_start event")
            // Any non-blank value marks the event as sent, and apply writes it asynchronously.
            preferences.edit().putString(SENT_EVENT_KEY, "sent").apply()
        } else {
            Log.d(LOG_TAG, "have sent event premium_start already")
        }
        handleAllSubscriptions()
    }

    private fun handleAllSubscriptions() {
        Log.d(LOG_TAG, "all subs")
        val lastMillis = preferences.getLong(LAST_SUBSCRIBE_MILLIS_KEY, 0L)
        val systemMillis = System.currentTimeMillis()
        val diff = systemMillis - lastMillis
        // With no stored time the default is 0, so diff is the whole epoch time and a first call
        // sends. For example, a last send at 1,000 and now at 86,401,000 gives exactly 86,400,000,
        // which sends.
        if (diff < MILLIS_IN_24_HOURS) {
            Log.d(LOG_TAG, "24h have NOT passed")
        } else {
            Log.d(LOG_TAG, "24h passed, sending subscribe event")
            for (i in 0..10) {
                YandexMetrica.reportEvent(URL_CHANGED_EVENT_NAME)
            }
            YandexMetrica.reportEvent(SUBSCRIBE_EVENT_NAME)
            preferences.edit().putLong(LAST_SUBSCRIBE_MILLIS_KEY, System.currentTimeMillis()).apply()
        }
    }
}
