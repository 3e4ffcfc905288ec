/*
 * A rule summary line is either ready text (Raw) or a string resource with format arguments (Res).
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

sealed class AlbumRuleSummaryLine {
    data class Raw(val text: String) : AlbumRuleSummaryLine()
    data class Res(
        @StringRes val id: Int,
        val args: List<Any> = emptyList(),
    ) : AlbumRuleSummaryLine()
}
