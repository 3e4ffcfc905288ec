/*
 * Turns album-screen toast, error and rule-summary values into display strings during composition.
 * Resource variants go through formatAlbumsRes, which localizes sort arguments before formatting,
 * while External and Raw variants pass their text through unchanged.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.core.model.AlbumListSortMode

@Composable
fun albumsToastText(toast: AlbumsToast): String = when (toast) {
    is AlbumsToast.Res -> formatAlbumsRes(toast.id, toast.args)
    is AlbumsToast.External -> toast.message
    AlbumsToast.OriginalDownloading -> "正在下载原图…"
}

@Composable
fun albumsErrorText(error: AlbumsError): String = when (error) {
    is AlbumsError.Res -> formatAlbumsRes(error.id, error.args)
    is AlbumsError.External -> error.message
}

@Composable
fun albumRuleSummaryText(line: AlbumRuleSummaryLine): String = when (line) {
    is AlbumRuleSummaryLine.Res -> formatAlbumsRes(line.id, line.args)
    is AlbumRuleSummaryLine.Raw -> line.text
}

@Composable
fun formatAlbumsRes(id: Int, args: List<Any>): String {
    // With no arguments, the single-argument overload is used, so no format arguments are applied.
    if (args.isEmpty()) {
        return stringResource(id)
    }
    // Sort order and sort mode arguments are replaced by their localized titles.
    val mapped = args.map { arg ->
        when (arg) {
            is AlbumSortOrder -> stringResource(arg.titleRes())
            is AlbumListSortMode -> stringResource(arg.titleRes())
            else -> arg
        }
    }
    // Other arguments, such as an Int, are passed unchanged as format varargs.
    return stringResource(id, *mapped.toTypedArray())
}
