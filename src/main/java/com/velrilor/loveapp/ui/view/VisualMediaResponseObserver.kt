package com.velrilor.loveapp.ui.view

/**
 * [VisualMediaResponseObserver] is notified when a visual media response has been set.
 */
fun interface VisualMediaResponseObserver {

    /**
     * May receive any subtype, including NotSet and Error, not only a picked Uri.
     */
    fun onValueSet(response: VisualMediaResponse)
}
