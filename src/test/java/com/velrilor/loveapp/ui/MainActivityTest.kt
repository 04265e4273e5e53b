/*
 * Tests MainActivity on Robolectric by driving its web view, the web view's clients, its
 * JavaScript interface and its file chooser, then checking the loaded address, the values kept in
 * the "sp" preferences and the analytics events. Events are read back from the log under the tag
 * "AppMetrica". events() clears that log, so each assertion sees only what happened since the
 * previous call. Google Play's referrer comes from a shadow-bound service. The whole JVM's https
 * requests go through a URL handler that reaches a local server only after goOnline, and the
 * @After method takes it down again.
 */
package com.velrilor.loveapp.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.Button
import android.widget.TextView
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.messaging.FirebaseMessagingService
import com.sun.net.httpserver.HttpServer
import com.velrilor.loveapp.R
import com.velrilor.loveapp.ui.MainActivity.Companion.BASE_URL
import com.velrilor.loveapp.ui.view.MediaWebView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Read through a getter each time, so every use sees the application that Robolectric set up
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file "sp" holds what the app keeps between launches; these tests read
     * app_first_launch, referrer_data_sent, lastURL and last_sub_millis from it.
     */
    private val sp get() = app.getSharedPreferences("sp", Context.MODE_PRIVATE)
    /**
     * In these tests eleven url_changed events come before each named event, so expected lists are
     * built by prefixing this list.
     */
    private val elevenUrlChanged = List(11) { "url_changed" }

    /**
     * Creates, starts and resumes a new activity; calling it again against the same preferences is
     * how the tests model a later launch.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private val Activity.webView get() = findViewById<MediaWebView>(R.id.webView)!!

    /**
     * Null until the web view has been told to load something.
     */
    private fun Activity.loadedUrl() = shadowOf(webView).lastLoadedUrl

    /** The events that the app reported to analytics since the last call. */
    private fun events(): List<String> {
        // Keeps only lines prefixed "event: " and strips the prefix, so other analytics lines such
        // as activation are ignored; clearing afterwards makes consecutive calls return disjoint
        // lists.
        val events = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }
            .filter { it.startsWith("event: ") }.map { it.removePrefix("event: ") }
        ShadowLog.clear()
        return events
    }

    /**
     * Keeps the value the page's callback received; null means it was never answered, unlike the
     * empty array the app sends when nothing was chosen.
     */
    private class Answer : ValueCallback<Array<Uri>> {
        var files: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) {
            files = value
        }
    }

    /** Asks for a file as the page's file input does; returns the sheet that opens and the answer. */
    private fun MainActivity.chooseFile(): Pair<BottomSheetDialog, Answer> {
        val answer = Answer()
        // A true return tells the web view that the app answers the request itself; the sheet it
        // shows is then the latest dialog.
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, answer, null))
        return ShadowDialog.getLatestDialog() as BottomSheetDialog to answer
    }

    private fun BottomSheetDialog.click(id: Int) {
        findViewById<Button>(id)!!.performClick()
        // Runs work that the click posted to the main thread before the test checks what was
        // started.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The Play Store component that the install referrer client binds to.
     */
    private val referrerService =
        ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

    /** Puts Google Play's install referrer service on the device, answering [referrer]. */
    private fun installPlayReferrerService(referrer: String) {
        // Installs the package, declares the service and gives it the bind intent filter, so the
        // client can resolve the service by that action.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = referrerService.packageName; longVersionCode = 80837300 })
        pm.addServiceIfNotPresent(referrerService)
        pm.addIntentFilterForService(referrerService,
            IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // As on Android, unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Binding returns this binder, whose c ignores the request Bundle and answers one carrying
        // [referrer] under "install_referrer".
        shadowOf(app).setComponentNameAndServiceForBindService(referrerService,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
            })
    }

    @After
    fun goOffline() {
        // Stops the server without delay and sets the port back to 0, so the next test's https
        // requests fail as offline.
        server?.stop(0)
        routedPort = 0
    }

    @Test
    fun startOpensTheWebViewFillingTheScreenWithAnalyticsActive() {
        val activity = launch()

        // The web view is the first child of the content frame and fills its height.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertSame(activity.webView, content.getChildAt(0))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.webView.layoutParams.height)
        // The activation line and the resumed-activity line show that analytics was started and
        // tracks activities.
        val analyticsLog = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }
        assertTrue(analyticsLog.contains("activated for com.velrilor.loveapp"))
        assertTrue(analyticsLog.contains("activity resumed: MainActivity"))
    }

    @Test
    fun openAppIsReportedOnTheFirstLaunchOnly() {
        launch()
        // The first launch reports open_app after the url_changed events and marks
        // app_first_launch as "sent"; the second launch finds the mark and reports nothing.
        assertEquals(elevenUrlChanged + "open_app", events())
        assertEquals("sent", sp.getString("app_first_launch", null))

        launch()
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun notificationsPermissionIsAskedForUnlessGranted() {
        val activity = launch()
        // Without the notification permission, the launch asks for exactly that one permission.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A launch with the permission granted asks for nothing, so no request is recorded.
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun userAgentIsRewrittenBeforeTheFirstLoad() {
        // The app drops "Build/AP4A.250105.002;" from this user agent and leaves the spaces on
        // both sides of it, which gives "Pixel 8  wv" with two spaces, as no ROM version is found
        // here.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; Pixel 8 Build/AP4A.250105.002; wv) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.200 Mobile Safari/537.36")

        assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel 8  wv) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Version/4.0 Chrome/131.0.6778.200 Mobile Safari/537.36", launch().webView.settings.userAgentString)
    }

    @Test
    fun theReferrerOfGooglePlayOpensTheWebAppAndIsStoredOnceOnline() {
        installPlayReferrerService("utm_source=ads&utm_medium=cpc")
        // The service answers and the local server is up, so this launch runs online.
        goOnline()

        val firstLaunch = Robolectric.buildActivity(MainActivity::class.java).create()
        // Nothing is loaded right after create: the first launch waits for the referrer before it
        // loads.
        assertNull(firstLaunch.get().loadedUrl())
        firstLaunch.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The referrer becomes the query after BASE_URL and is stored under referrer_data_sent,
        // after exactly one request reached the server.
        assertEquals("${BASE_URL}?utm_source=ads&utm_medium=cpc", firstLaunch.get().loadedUrl())
        assertEquals("utm_source=ads&utm_medium=cpc", sp.getString("referrer_data_sent", null))
        assertEquals(1, requests)

        // Later launches load at once, before the service answers, and ask it no more.
        val laterLaunch = Robolectric.buildActivity(MainActivity::class.java).create()
        // With a stored referrer the query is empty, which gives BASE_URL followed by a bare "?".
        assertEquals("${BASE_URL}?", laterLaunch.get().loadedUrl())
        laterLaunch.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${BASE_URL}?", laterLaunch.get().loadedUrl())
        // Still one request, so the stored referrer isn't sent again.
        assertEquals(1, requests)
    }

    @Test
    fun referrerErrorsOpenTheWebAppWithThePlaceholderAndOfflineNothingIsStored() {
        // With no Play service installed, the referrer lookup fails and feature_not_supported
        // fills both UTM values.
        assertEquals("${BASE_URL}?utm_source=feature_not_supported&utm_medium=feature_not_supported",
            launch().loadedUrl())

        installPlayReferrerService("utm_source=ads")
        // A service that can't be bound gives service_unavailable instead.
        shadowOf(app).declareComponentUnbindable(referrerService)
        assertEquals("${BASE_URL}?utm_source=service_unavailable&utm_medium=service_unavailable",
            launch().loadedUrl())
        // These launches run offline, and no referrer is stored.
        assertNull(sp.getString("referrer_data_sent", null))
    }

    @Test
    fun losingTheReferrerServiceOpensTheWebAppWithoutQuery() {
        installPlayReferrerService("utm_source=ads")
        // The activity is only created, so the service is bound but hasn't answered yet.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

        // single() also asserts that exactly one connection is bound; after it is dropped, the app
        // is expected to load BASE_URL with an empty query.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(referrerService)
        assertEquals("${BASE_URL}?", activity.loadedUrl())
    }

    @Test
    fun theLastStartedPageIsOpenedInsteadOfTheReferrer() {
        val activity = launch()
        val page = "${BASE_URL}profile"
        // A page start stores its address as lastURL, and the next launch opens that address
        // instead of building one from the referrer.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, page, null)

        assertEquals(page, sp.getString("lastURL", null))
        assertEquals(page, launch().loadedUrl())
    }

    @Test
    fun webViewIsSetUpKeepingWebLinksInsideAndOthersInTheirApps() {
        val webView = launch().webView
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && allowContentAccess)
            assertTrue(supportZoom())
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
        }
        // Cookies are accepted process-wide through the shared CookieManager.
        assertTrue(CookieManager.getInstance().acceptCookie())

        // A main-frame GET request with a gesture; the requests built from it differ only in their
        // address.
        fun request(link: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val link = "https://elsewhere.example/page"
        // An https link to another host still loads inside the web view: the client loads it
        // itself and returns true.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(link)))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)

        // Other schemes go to the app that handles them; the page stays.
        shadowOf(app).clearNextStartedActivities()
        // A tel link starts an ACTION_VIEW intent with that same address.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("tel:+15550100")))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("tel:+15550100"), dial.action to dial.data)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
            request("intent://open#Intent;scheme=market;package=com.android.vending;end")))
        val store = shadowOf(app).nextStartedActivity
        assertEquals("market://open" to "com.android.vending", store.dataString to store.`package`)
        // Neither link changed what the web view loaded last.
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun premiumPageReportsPremiumStartOnceAndSubscribeOnceADay() {
        val webView = launch().webView
        // Drops the events of the launch itself.
        events()
        val client = shadowOf(webView).webViewClient
        val premiumPage = "${BASE_URL}pay?premium_start=true"

        client.onPageStarted(webView, premiumPage, null)
        // The first visit reports premium_start, then subscribe. An immediate second visit reports
        // neither, since premium_start is reported once and subscribe at most once a day.
        assertEquals(elevenUrlChanged + "premium_start" + elevenUrlChanged + "subscribe", events())

        client.onPageStarted(webView, premiumPage, null)
        assertEquals(emptyList<String>(), events())

        // Moving last_sub_millis one day (86,400,000 ms) back makes subscribe due again, while
        // premium_start stays done.
        sp.edit().putLong("last_sub_millis", System.currentTimeMillis() - 86_400_000L).commit()
        client.onPageStarted(webView, premiumPage, null)
        assertEquals(elevenUrlChanged + "subscribe", events())
    }

    @Test
    fun onPurchaseFromPageScriptSharesThePremiumRules() {
        val webView = launch().webView
        events()
        // The page's script reaches this object under the name AndroidInterface.
        val androidInterface = shadowOf(webView).getJavascriptInterface("AndroidInterface") as AndroidInterface

        // onPurchase reports the same pair of events as a premium page.
        androidInterface.onPurchase()
        assertEquals(elevenUrlChanged + "premium_start" + elevenUrlChanged + "subscribe", events())

        shadowOf(webView).webViewClient.onPageStarted(webView, "${BASE_URL}?premium_start=true", null)
        // Neither a premium page nor another onPurchase reports anything on the same day, so both
        // paths share one stored state.
        androidInterface.onPurchase()
        assertEquals(emptyList<String>(), events())

        sp.edit().putLong("last_sub_millis", System.currentTimeMillis() - 86_400_000L).commit()
        androidInterface.onPurchase()
        assertEquals(elevenUrlChanged + "subscribe", events())
    }

    @Test
    fun galleryPhotoGoesToThePageAndTheFirstUploadIsReportedOnce() {
        val activity = launch()
        events()

        val (sheet, answer) = activity.chooseFile()
        assertEquals("Галерея", sheet.findViewById<Button>(R.id.btnGallery)!!.text.toString())
        // The gallery button starts the system photo picker, limited to images.
        sheet.click(R.id.btnGallery)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        assertEquals("image/*", picker.type)
        val photo = Uri.parse("content://media/picker/0/42")
        // An OK result with a content address answers the page with that single address and
        // reports file upload.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), answer.files)
        assertEquals(elevenUrlChanged + "file upload", events())

        // A second upload answers the page but reports no event.
        val (again, nothing) = activity.chooseFile()
        again.click(R.id.btnGallery)
        val secondPicker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(secondPicker, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(emptyList<String>(), events())

        val (last, cancelled) = activity.chooseFile()
        last.click(R.id.btnGallery)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED, null)
        // The second request still received the photo.
        assertArrayEquals(arrayOf(photo), nothing.files)
        // A cancelled picker answers with an empty array, not null.
        assertEquals(0, cancelled.files!!.size)
    }

    @Test
    fun cameraAsksForPermissionAndSendsTheTakenPhoto() {
        val activity = launch()
        val (sheet, denied) = activity.chooseFile()
        assertEquals("Камера", sheet.findViewById<Button>(R.id.btnCamera)!!.text.toString())
        // Without the camera permission, the button asks for it first.
        sheet.click(R.id.btnCamera)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Calls the result handler directly, with the app's request code.
        activity.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSIONS_REQUEST_CODE,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // A denial answers the page with an empty array and shows a snackbar with the expected
        // message.
        assertEquals(0, denied.files!!.size)
        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!
        assertTrue(snackbarText.text.startsWith("Требуется разрешение на доступ к камере"))

        val (again, granted) = activity.chooseFile()
        again.click(R.id.btnCamera)
        activity.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSIONS_REQUEST_CODE,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once permission is granted, the capture intent carries an output address from the app's
        // file provider. That address names a new .png file in the cache directory, and an OK
        // result without data answers the page with it.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.velrilor.loveapp.provider", output.authority)
        assertTrue(File(activity.cacheDir, output.lastPathSegment!!).exists())
        assertTrue(output.lastPathSegment!!.endsWith(".png"))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), granted.files)

        // Once granted, the camera starts from the sheet, and closing the sheet keeps its file.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.chooseFile().first.click(R.id.btnCamera)
        val direct = shadowOf(activity).nextStartedActivityForResult.intent
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The file is still there after the sheet closed to start the camera.
        assertTrue(File(activity.cacheDir, direct.lastPathSegment!!).exists())
    }

    @Test
    fun closingTheSheetWithoutChoiceAnswersNothingAndClearsPhotos() {
        val activity = launch()
        // A .png left in the cache plays the part of an earlier photo.
        val oldPhoto = File(activity.cacheDir, "1700000000000.png").apply { createNewFile() }

        val (sheet, answer) = activity.chooseFile()
        // Cancelling the sheet answers the page with an empty array and deletes that cached photo.
        sheet.cancel()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, answer.files!!.size)
        assertFalse(oldPhoto.exists())
    }

    @Test
    fun backStepsThroughHistoryThenLeaves() {
        val activity = launch()
        val webView = shadowOf(activity.webView)
        // Two history entries give the web view a page to go back to.
        webView.pushEntryToHistory(BASE_URL)
        webView.pushEntryToHistory("${BASE_URL}profile")

        // The first back press goes back in the web view; the second finishes the activity.
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fcmServiceIsTheRegisteredFirebaseMessagingService() {
        // Finds the service that the manifest registers for Firebase message events.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo

        assertEquals(FcmService::class.java.name, service.name)
        assertTrue(Robolectric.setupService(FcmService::class.java) is FirebaseMessagingService)
    }

    /**
     * Null while offline; goOnline sets it and goOffline stops it.
     */
    private var server: HttpServer? = null
    /**
     * Counts the requests that the local server answered in this test.
     */
    private var requests = 0

    /** Puts a server that answers at [BASE_URL]'s host on this machine. */
    private fun goOnline() {
        // Port 0 lets the system pick a free port, which is read back below into routedPort.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requests++
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        routedPort = server!!.address.port
    }

    companion object {
        /** Where this test JVM's https requests go: the port of a local server, or 0 for nowhere. */
        @Volatile
        private var routedPort = 0

        init {
            // Sends every https URL in this JVM to the local server's port over plain http,
            // keeping path and query; other protocols get null, so the default handlers apply. The
            // port is read at each connection, so the factory, which a JVM accepts only once, can
            // stay installed while tests change the port.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) =
                        if (routedPort == 0) throw IOException("offline")
                        else URL("http", "127.0.0.1", routedPort, url.file).openConnection()
                }
            }
        }
    }
}
