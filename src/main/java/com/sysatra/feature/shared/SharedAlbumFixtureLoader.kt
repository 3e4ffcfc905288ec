/*
 * Reads shared-album fixtures from the app's JSON assets and decodes them, with one method per
 * fixture file. The album detail file is chosen by album id. Any failure, such as a missing asset
 * or malformed JSON, is caught by runCatching and returned as null.
 */
package com.sysatra.feature.shared

import android.content.Context
import com.sysatra.core.model.OriginalRequestsFixture
import com.sysatra.core.model.SharedAlbumDetailDto
import com.sysatra.core.model.SharedAlbumListFixture
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class SharedAlbumFixtureLoader @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    /**
     * Unknown JSON keys are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun loadAlbumList(): SharedAlbumListFixture? = runCatching {
        val text = context.assets.open("fixtures/shared-album/shared-albums.json").bufferedReader().use { it.readText() }
        json.decodeFromString<SharedAlbumListFixture?>(text)
    }.getOrNull()

    /**
     * albumId goes into the asset path as it is, so "a1" reads fixtures/shared-album/a1.json.
     */
    fun loadAlbumDetail(albumId: String): SharedAlbumDetailDto? = runCatching {
        val text = context.assets.open("fixtures/shared-album/$albumId.json").bufferedReader().use { it.readText() }
        json.decodeFromString<SharedAlbumDetailDto?>(text)
    }.getOrNull()

    fun loadOriginalRequests(): OriginalRequestsFixture? = runCatching {
        val text = context.assets.open("fixtures/shared-album/original-requests.json").bufferedReader().use { it.readText() }
        json.decodeFromString<OriginalRequestsFixture?>(text)
    }.getOrNull()
}
