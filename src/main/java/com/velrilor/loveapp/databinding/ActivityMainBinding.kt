package com.velrilor.loveapp.databinding

import android.view.LayoutInflater

import com.velrilor.loveapp.R
import com.velrilor.loveapp.ui.view.MediaWebView

/**
 * View binding of res/layout/activity_main.xml, whose root is the web view itself.
 */
class ActivityMainBinding private constructor(val root: MediaWebView) {

    val webView: MediaWebView = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as MediaWebView)
    }
}
