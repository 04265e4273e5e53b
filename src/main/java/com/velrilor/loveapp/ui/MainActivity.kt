/*
 * Hosts a WebView that shows the remote web app and wires it to analytics, an install referrer
 * lookup and a camera-or-gallery image picker for page file inputs. onCreate inflates the binding,
 * enables cookies and reports a first launch. getInstall then rewrites the user agent and calls
 * loadApp, either at once or after the referrer arrives. loadApp opens the stored last URL or the
 * base URL with the referrer as query. When the page asks for a file, ChromeClient calls
 * showPhotoPickerDialog, which stores the page callback and generalVisualMediaResponseObserver on
 * the web view. Each launcher result passes through that observer, which answers the callback and
 * clears both.
 */
package com.velrilor.loveapp.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.velrilor.loveapp.APP_FIRST_LAUNCH_KEY
import com.velrilor.loveapp.databinding.ActivityMainBinding
import com.velrilor.loveapp.databinding.PhotoPickerBottomSheetBinding
import com.velrilor.loveapp.ui.view.MediaWebView
import com.velrilor.loveapp.ui.view.VisualMediaResponse
import com.velrilor.loveapp.ui.view.VisualMediaResponseObserver
import com.yandex.metrica.YandexMetrica

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    /**
     * _binding is set in onCreate and cleared in onDestroy, so reading binding outside that span
     * throws.
     */
    private var _binding: ActivityMainBinding? = null

    private val binding get() = _binding!!

    /**
     * Flags, the last URL and the referrer live in the "sp" file, while handleFileUpload uses a
     * separate "prefs" file.
     */
    private val sp by lazy { getSharedPreferences("sp", MODE_PRIVATE) }

    /**  Set`s to unique temp file`s URI for storing taken photo */
    private var takePictureHolderInput: Uri? = null

    /**
     * The process-wide cookie manager, fetched on first use in onCreate.
     */
    private val cm by lazy {
        CookieManager.getInstance()
    }

    /**
     * Called when [takePictureResultLauncher] returns a result.
     * According to this result, a corresponding
     * [VisualMediaResponse] is created and sent to
     * [binding]`.webView.currentVisualMediaResponseObserver`.
     */
    private val takePictureResultLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
            val visualMediaResponse =
                if (isSuccess) toVisualMediaResponse(takePictureHolderInput)
                else VisualMediaResponse.Error()
            // The observer is null unless a picker button set it, so a result with no pending
            // request is dropped.
            binding.webView.currentVisualMediaResponseObserver
                ?.onValueSet(visualMediaResponse)
        }

    /**
     * Launched from the gallery button of [showPhotoPickerDialog].
     *
     * The picked URI is turned into either [VisualMediaResponse.Error] or
     * [VisualMediaResponse.Set] and sent to
     * [binding]`.webView.currentVisualMediaResponseObserver`.
     *
     * Only images are requested through [pickPhotoFromGalleryResultLauncher].
     */
    private val pickPhotoFromGalleryResultLauncher =
        registerForActivityResult(PickVisualMedia()) { uri ->
            val visualMediaResponseObserver = binding.webView.currentVisualMediaResponseObserver
            // A cancelled pick yields a null uri, which becomes Error and cancels the page's file
            // request.
            visualMediaResponseObserver?.onValueSet(toVisualMediaResponse(uri))
        }

    /**
     * This observer is set to [binding]`.webView.currentVisualMediaResponseObserver`
     * in [showPhotoPickerDialog] before launching some
     * [ActivityResultLauncher]. It is called when some
     * result launcher receives a result.
     *
     * For [VisualMediaResponse.Error] result an empty array sent to
     * [binding]`.webView.currentCallback` in this function
     * breaks current filepicker request.
     */
    private val generalVisualMediaResponseObserver = VisualMediaResponseObserver { visualMediaResponse ->
        try {
            // A picked image goes to the page as a one-element array. The callback is then dropped
            // so it cannot be answered twice, and the upload analytics event is reported.
            if (visualMediaResponse is VisualMediaResponse.Set) {
                binding.webView.currentCallback
                    ?.onReceiveValue(arrayOf(visualMediaResponse.uri))
                binding.webView.currentCallback = null
                handleFileUpload()
            }
            if (visualMediaResponse is VisualMediaResponse.Error) {
                binding.webView.currentCallback?.onReceiveValue(emptyArray())
                binding.webView.currentCallback = null
            }
            // Clearing the observer marks the request as finished.
            binding.webView.currentVisualMediaResponseObserver = null
        } catch (e: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityMainBinding.inflate(layoutInflater)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Its request code 199 has no
        // branch in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 33) {
            handleNotificationsPermission()
        }
        cm.setAcceptCookie(true)
        // Third-party cookies are set per WebView, so this needs the binding inflated above.
        cm.setAcceptThirdPartyCookies(binding.webView, true)

        handleFirstLaunch()

        setContentView(binding.root)

        // getInstall runs after the binding exists, since it edits the WebView's user agent and
        // calls loadApp.
        getInstall()
    }

    private fun handleNotificationsPermission() {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission), 199)
        }
    }

    private fun handleFirstLaunch() {
        // A non-blank stored value means open_app was already sent. A blank or missing value sends
        // it, preceded by eleven url_changed events because 0..10 is inclusive.
        val isSent = sp.getString(APP_FIRST_LAUNCH_KEY, "")
        if (isSent.isNullOrBlank()) {
            for (i in 0..10) {
                YandexMetrica.reportEvent(URL_CHANGED_EVENT_NAME)
            }
            YandexMetrica.reportEvent(OPEN_APP_EVENT_NAME)
            sp.edit().putString(APP_FIRST_LAUNCH_KEY, "sent").apply()
        }
    }

    /**
     * Each call reapplies the settings, both clients and the JavaScript bridge before loading a
     * page.
     */
    internal fun loadApp(referrer: String) {
        binding.webView.apply {
            settings.apply {
                javaScriptEnabled = true
                pluginState = WebSettings.PluginState.OFF
                loadWithOverviewMode = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                useWideViewPort = true
                allowFileAccess = true
                allowContentAccess = true
                domStorageEnabled = true
                setSupportZoom(true)
            }

            webViewClient = RootWebViewClient(sp)
            // ChromeClient hands over the page's file chooser callback, which opens the picker
            // dialog.
            webChromeClient = ChromeClient { callback ->
                showPhotoPickerDialog(callback)
            }

            val androidInterface = AndroidInterface(sp)
            // Page scripts reach onPurchase through the global name held in
            // ANDROID_INTERFACE_CLASS_NAME.
            addJavascriptInterface(androidInterface, ANDROID_INTERFACE_CLASS_NAME)
            Log.d(LOG_TAG, "injected $ANDROID_INTERFACE_CLASS_NAME")

            // A stored lastURL takes precedence, so the referrer query is used only when none is
            // stored. An empty referrer gives BASE_URL followed by a bare "?".
            val lastUrl = sp.getString("lastURL", "")
            if (lastUrl.isNullOrEmpty()) {
                loadUrl("$BASE_URL?${referrer}")
            } else {
                loadUrl(lastUrl)
            }
        }
    }

    /**
     * Deletes leftover png photo files from cacheDir, and runs whenever the picker dialog closes.
     */
    private fun clearCache() {
        // list returns null when the directory cannot be read, hence the empty-array fallback.
        // The file of a capture in progress stays: the camera has yet to write into it.
        val files = cacheDir.list { _, name ->
            name.endsWith("png") && name != takePictureHolderInput?.lastPathSegment
        } ?: arrayOf()

        if (files.isNotEmpty()) {
            // One try wraps the whole loop, so an exception stops the remaining deletions.
            // File.delete reports a plain failure by returning false.
            try {
                for (fileName in files) {
                    File("${cacheDir.path}/$fileName").delete()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Rewrites the user agent through ROM, then decides when loadApp runs and with what referrer.
     */
    private fun getInstall() {
        val rom = ROM()

        val userAgent = binding.webView.settings.userAgentString
        val userAgentModified = rom.processUserAgent(userAgent)
        binding.webView.settings.userAgentString = userAgentModified

        val referrerDataSent = sp.getString(REFERRER_DATA_SENT_KEY, "")
        // With a stored referrer the page loads at once with no query, and the referrer is not
        // looked up again.
        if (!referrerDataSent.isNullOrBlank()) {
            loadApp("")
            return
        }
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        // startConnection returns at once, and the listener is called later with the result.
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Every non-OK code sets both utm_source and utm_medium to one label. For example,
                // SERVICE_UNAVAILABLE gives
                // utm_source=service_unavailable&utm_medium=service_unavailable.
                val referrer = when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // On OK, the raw referrer string is passed unchanged as the query.
                        referrerClient.installReferrer.installReferrer
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        "utm_source=$FEATURE_NOT_SUPPORTED&utm_medium=$FEATURE_NOT_SUPPORTED"
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        "utm_source=$SERVICE_UNAVAILABLE&utm_medium=$SERVICE_UNAVAILABLE"
                    }
                    InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                        "utm_source=$DEVELOPER_ERROR&utm_medium=$DEVELOPER_ERROR"
                    }
                    InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> {
                        "utm_source=$PERMISSION_ERROR&utm_medium=$PERMISSION_ERROR"
                    }
                    else -> {
                        "utm_source=${UNKNOWN_ERROR}&utm_medium=${UNKNOWN_ERROR}"
                    }
                }

                // The page loads before the reachability check, so a slow or failed check does not
                // delay it.
                loadApp(referrer)

                // The referrer is stored only if BASE_URL answered with some HTTP status, which
                // skips the lookup on later launches. Otherwise the next launch queries it again.
                if (oneShotInternetRequest()) {
                    sp.edit().putString(REFERRER_DATA_SENT_KEY, referrer).apply()
                }
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                loadApp("")
            }
        })
    }

    /**
     * A null uri, as from a cancelled pick, becomes Error.
     */
    private fun toVisualMediaResponse(uri: Uri?): VisualMediaResponse =
        if (uri != null) VisualMediaResponse.Set(uri) else VisualMediaResponse.Error()

    /**
     * Makes one request to [BASE_URL] and tells whether an HTTP answer came back. The request runs
     * on a worker thread, as Android forbids network on the main thread, and this call waits for it.
     */
    private fun oneShotInternetRequest(): Boolean {
        // Written on the worker thread, and join makes the write visible before the return.
        var answered = false
        thread {
            answered = try {
                val connection = URL(BASE_URL).openConnection() as HttpURLConnection
                // Connect and read may each wait up to 5000 ms.
                connection.connectTimeout = INTERNET_REQUEST_TIMEOUT_MILLIS
                connection.readTimeout = INTERNET_REQUEST_TIMEOUT_MILLIS
                try {
                    // Reading responseCode performs the request. Any status, even an error status,
                    // counts as answered, while connect and IO failures land in the catch.
                    connection.responseCode
                    true
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                false
            }
        }.join()
        return answered
    }

    /**
     * Reports the file upload event once, keyed on the UPLOADED entry in "prefs". contains ignores
     * the stored value.
     */
    private fun handleFileUpload() {
        val preferences = getSharedPreferences("prefs", MODE_PRIVATE)
        val uploaded = preferences.contains("UPLOADED")
        if (!uploaded) {
            for (i in 0..10) {
                YandexMetrica.reportEvent(URL_CHANGED_EVENT_NAME)
            }
            YandexMetrica.reportEvent(FILE_UPLOAD_EVENT_NAME)
            val e = preferences.edit()
            e.putBoolean("UPLOADED", true)
            e.apply()
        }
    }


    /**
     * Shows a photo picker dialog and sends requests from this dialog
     * to some [ActivityResultLauncher]`s.
     *
     * @param currentCallback can be null. It is stored in [MediaWebView.currentCallback]
     * when a picker is launched, and receives an empty array if the dialog
     * is dismissed (see [onDismissListener][BottomSheetDialog.setOnDismissListener])
     * without any picker being launched.
     * Otherwise this [currentCallback][MediaWebView.currentCallback] is nullified
     * in [generalVisualMediaResponseObserver] function.
     */
    internal fun showPhotoPickerDialog(currentCallback: ValueCallback<Array<Uri>>?) {
        val photoPickerBottomSheetDialog = BottomSheetDialog(this)
        val photoPickerBottomSheetDialogBinding = PhotoPickerBottomSheetBinding.inflate(layoutInflater)
        photoPickerBottomSheetDialog.setContentView(photoPickerBottomSheetDialogBinding.root)

        // The camera path stores the callback and observer before the permission check, so
        // onRequestPermissionsResult can cancel or continue the same request.
        photoPickerBottomSheetDialogBinding.btnCamera.setOnClickListener {
            binding.webView.currentCallback = currentCallback
            binding.webView.currentVisualMediaResponseObserver = generalVisualMediaResponseObserver

            if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSIONS_REQUEST_CODE)
                // This dismiss sees a non-null observer, so the dismiss listener leaves the page
                // request open while permission is pending.
                photoPickerBottomSheetDialog.dismiss()
                return@setOnClickListener
            }

            // A fresh timestamp-named png in cacheDir receives the photo, and clearCache skips it
            // while it is the current capture.
            prepareUriForTakingPhoto()
            takePictureResultLauncher.launch(takePictureHolderInput!!)

            binding.webView.currentCallback = currentCallback
            binding.webView.currentVisualMediaResponseObserver = generalVisualMediaResponseObserver
            photoPickerBottomSheetDialog.dismiss()
        }

        photoPickerBottomSheetDialogBinding.btnGallery.setOnClickListener {
            pickPhotoFromGalleryResultLauncher.launch(PickVisualMediaRequest(ImageOnly))

            // These are set after launch but before dismiss, so the dismiss listener finds the
            // observer and does not cancel the request.
            binding.webView.currentCallback = currentCallback
            binding.webView.currentVisualMediaResponseObserver = generalVisualMediaResponseObserver
            photoPickerBottomSheetDialog.dismiss()
        }

        // If no button stored an observer, as when the sheet is swiped away or tapped outside,
        // closing it answers the page with an empty array.
        photoPickerBottomSheetDialog.setOnDismissListener {
            if (binding.webView.currentVisualMediaResponseObserver == null) {
                currentCallback?.onReceiveValue(emptyArray())
            }
            clearCache()
        }
        photoPickerBottomSheetDialog.show()
    }

    private fun prepareUriForTakingPhoto() {
        // The FileProvider authority must match one declared as packageName.provider.
        val file = File("${cacheDir.path}/${System.currentTimeMillis()}.png")
        file.createNewFile()
        takePictureHolderInput =
            FileProvider.getUriForFile(this, "$packageName.provider", file)
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_PERMISSIONS_REQUEST_CODE -> {
                // Any denied entry cancels the request: the observer is cleared, the page callback
                // gets an empty array, and a short Snackbar asks the user to allow camera access
                // in settings.
                if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                    binding.webView.currentVisualMediaResponseObserver = null
                    binding.webView.currentCallback?.onReceiveValue(emptyArray())
                    binding.webView.currentCallback = null
                    Snackbar.make(
                        binding.root,
                        "Требуется разрешение на доступ к камере. " +
                                "Вы можете дать его в настройках приложения",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }

                // On grant, the capture proceeds with the callback and observer stored by the
                // camera button.
                prepareUriForTakingPhoto()
                takePictureResultLauncher.launch(takePictureHolderInput!!)
            }
        }
    }

    companion object {

        const val FILE_CHOOSER_RESULT_CODE = 1001

        /**
         * Request code matched in onRequestPermissionsResult for the camera prompt.
         */
        const val CAMERA_PERMISSIONS_REQUEST_CODE = 112

        const val ANDROID_INTERFACE_CLASS_NAME = "AndroidInterface"

        /**
         * Start page for loadApp and the target of the reachability request.
         */
        const val BASE_URL = "https://webapp.example/app/"

        /**
         * This and the next four labels fill utm_source and utm_medium when the referrer lookup
         * fails.
         */
        private const val UNKNOWN_ERROR = "unknown_error"

        private const val DEVELOPER_ERROR = "developer_error"

        private const val PERMISSION_ERROR = "permission_error"

        private const val FEATURE_NOT_SUPPORTED = "feature_not_supported"

        private const val SERVICE_UNAVAILABLE = "service_unavailable"

        /**
         * Holds the referrer once stored, and any non-blank value makes getInstall skip the
         * lookup.
         */
        private const val REFERRER_DATA_SENT_KEY = "referrer_data_sent"

        private const val OPEN_APP_EVENT_NAME = "open_app"

        private const val FILE_UPLOAD_EVENT_NAME = "file upload"

        /**
         * Also used by AndroidInterface, which reports it eleven times before each of its events.
         */
        const val URL_CHANGED_EVENT_NAME = "url_changed"

        const val SUBSCRIBE_EVENT_NAME = "subscribe"

        /**
         * Epoch millis of the last subscribe event, read and written by AndroidInterface.
         */
        const val LAST_SUBSCRIBE_MILLIS_KEY = "last_sub_millis"

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val MILLIS_IN_24_HOURS = 86400000L

        /**
         * Used for both the connect and read timeouts.
         */
        private const val INTERNET_REQUEST_TIMEOUT_MILLIS = 5000
    }
}
