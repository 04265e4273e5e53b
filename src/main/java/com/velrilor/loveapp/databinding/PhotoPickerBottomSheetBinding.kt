/*
 * Inflates the photo picker sheet without a parent and looks up its camera and gallery buttons
 * once, at construction, where `!!` makes a missing button fail at once.
 */
package com.velrilor.loveapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.velrilor.loveapp.R

/**
 * View binding of res/layout/photo_picker_bottom_sheet.xml.
 */
class PhotoPickerBottomSheetBinding private constructor(val root: View) {

    val btnCamera: Button = root.findViewById(R.id.btnCamera)!!

    val btnGallery: Button = root.findViewById(R.id.btnGallery)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            PhotoPickerBottomSheetBinding(inflater.inflate(R.layout.photo_picker_bottom_sheet, null, false))
    }
}
