/*
 * A WebView that holds two mutable, nullable slots, one for a URI-array callback and one for a
 * visual media response observer.
 */
package com.velrilor.loveapp.ui.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebView

class MediaWebView(context: Context, attrs: AttributeSet): WebView(context, attrs) {

    /**
     * Both slots start null, so callers must check for null before using them.
     */
    var currentCallback: ValueCallback<Array<Uri>>? = null
    var currentVisualMediaResponseObserver: VisualMediaResponseObserver? = null
}
