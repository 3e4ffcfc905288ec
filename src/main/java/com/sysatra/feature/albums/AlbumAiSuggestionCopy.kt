/*
 * Supplies the string resource id for the AI suggestion review action.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

object AlbumAiSuggestionCopy {
    @StringRes fun reviewRes(): Int = R.string.albums_ai_suggestion_review
}
