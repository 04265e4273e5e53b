/*
 * Checks how ROM rewrites a web view user agent. In a user agent with a Build token, the token is
 * replaced by a ROM name and version, chosen by manufacturer and read from system properties. A
 * user agent without the token is rebuilt from a fixed template.
 */
package com.velrilor.loveapp.ui

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class ROMTest {

    private val webViewUserAgent = "Mozilla/5.0 (Linux; Android 14; SM-A536B Build/UP1A.231005.007; wv) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.230 Mobile Safari/537.36"

    @Test
    fun buildIsReplacedByTheRomVersion() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSystemProperties.override("ro.miui.ui.version.code", "14")
        // Xiaomi reads ro.miui.ui.version.code and HTC reads ro.build.sense.version, giving
        // "MIUI/14;" and "HTC Sense/10.0;" in place of the Build token.
        assertEquals(webViewUserAgent.replace("Build/UP1A.231005.007;", "MIUI/14;"), ROM().processUserAgent(webViewUserAgent))

        ShadowBuild.setManufacturer("HTC")
        ShadowSystemProperties.override("ro.build.sense.version", "10.0")
        assertEquals(webViewUserAgent.replace("Build/UP1A.231005.007;", "HTC Sense/10.0;"), ROM().processUserAgent(webViewUserAgent))
    }

    @Test
    fun anotherUserAgentIsRebuiltFromTheTemplate() {
        ShadowBuild.setManufacturer("Unknown")
        ShadowBuild.setModel("Phone 1")

        // With an unknown manufacturer the ROM part is empty, which leaves two spaces before wv;
        // the model and the Android release fill the template.
        assertEquals("Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; Phone 1;  wv) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Version/4.0 Chrome/103.0.5060.70 Mobile Safari/537.36", ROM().processUserAgent("okhttp"))
    }
}
