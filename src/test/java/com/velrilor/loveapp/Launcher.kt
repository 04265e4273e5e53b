package com.velrilor.loveapp

import com.velrilor.loveapp.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app with Robolectric as its host, in the device's place: Robolectric creates the
 * Application named in the manifest, then MainActivity goes through create, start and resume. The
 * app's own log goes to standard output, then the address that the web view opened.
 * Not a test: the README's start command runs it, `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)!!
        println("Opened: ${shadowOf(webView).lastLoadedUrl}")
    }
}
