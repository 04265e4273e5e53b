package com.velrilor.loveapp.ui

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands each file request of the page (an `<input type="file">`) to [onFileChooser], which answers
 * the callback later.
 */
class ChromeClient(
    private val onFileChooser: (ValueCallback<Array<Uri>>?) -> Unit
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        onFileChooser(filePathCallback)
        return true
    }
}
