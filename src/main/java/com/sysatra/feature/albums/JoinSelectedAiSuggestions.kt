package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.addsViaContribute

/** Uses the album role to choose between contributing and adding the ids. */
internal suspend fun AlbumDetailViewModel.joinSelectedAiSuggestionsInto(album: AlbumDto?, list: List<String>): Int =
    if (album != null && album.addsViaContribute()) {
        repository.contributePhotosToAlbum(albumId, list)
    } else {
        // A null album counts as not taking contributions, so ids are added directly.
        repository.addPhotosToAlbum(albumId, list)
    }
