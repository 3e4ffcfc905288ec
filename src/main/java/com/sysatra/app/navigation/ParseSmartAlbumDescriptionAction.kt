/*
 * Forwards a description string and a result callback to the view model's smart-album parser; the
 * outcome comes back through onResult, not as a return value.
 */
package com.sysatra.app.navigation

import com.sysatra.feature.albums.AlbumsViewModel
import com.sysatra.feature.albums.SmartAlbumParseResult

class ParseSmartAlbumDescriptionAction(
    private val viewModel: AlbumsViewModel,
) : (String, (SmartAlbumParseResult) -> Unit) -> Unit {
    override fun invoke(description: String, onResult: (SmartAlbumParseResult) -> Unit) =
        viewModel.parseSmartAlbumDescription(description, onResult)
}
