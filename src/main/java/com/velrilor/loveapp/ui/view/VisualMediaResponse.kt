package com.velrilor.loveapp.ui.view

import android.net.Uri

/**
 * Sealed, so a when over NotSet, Error and Set needs no else branch.
 */
sealed interface VisualMediaResponse {

    object NotSet: VisualMediaResponse

    /**
     * An error occurred while trying to pick visual media.
     * @param optionalMessage An optional message with more information about the error.
     */
    class Error(
        val optionalMessage: String = ""
    ): VisualMediaResponse

    class Set(
        val uri: Uri
    ): VisualMediaResponse
}
