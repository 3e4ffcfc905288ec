package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.addsViaContribute

/** Adds the given ids to the album, contributing them when the album takes contributions. */
internal suspend fun AlbumDetailViewModel.joinAllAiSuggestionsInto(album: AlbumDto?, list: List<String>): Int =
    if (album != null && album.addsViaContribute()) {
        repository.contributePhotosToAlbum(albumId, list)
    } else {
        // A null album, or one not taking contributions, falls back to a plain add.
        repository.addPhotosToAlbum(albumId, list)
    }
