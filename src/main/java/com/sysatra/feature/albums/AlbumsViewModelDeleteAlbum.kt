/*
 * Deletes an album and reports the outcome as a toast in _uiState. Two guards run first: the album
 * must pass the rolling-album check, and a family id must be found. If either fails, a toast is
 * set and nothing is changed. The deletion steps then run in order, and any exception they throw
 * ends in the same delete-failed toast.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumPendingCreateScope
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException

import kotlinx.coroutines.flow.update

internal suspend fun AlbumsViewModel.deleteAlbumCoroutine(album: AlbumDto) {
    val cachedRolling = rollingAlbumIdStore.cachedRollingAlbumId()
    // The cached rolling album id decides whether this album may be deleted on the device.
    if (!RollingAlbum.canDeleteOnDevice(album, cachedRolling)) {
        _uiState.update { it.copy(toast = AlbumsToast.Res(RollingAlbumCopy.undeletableToastRes())) }
        return
    }
    // Albums without their own family id fall back to the family resolved for a pending create.
    val familyId =
        album.familyId?.takeIf { f -> f.isNotBlank() } ?: AlbumPendingCreateScope.resolve(
            authTokenStore.getFamily()?.id,
            authTokenStore.getUserId(),
        ) ?: run {
            _uiState.update {
                it.copy(
                    toast = AlbumsToast.Res(R.string.albums_delete_failed),
                )
            }
            return
        }
    try {
        // Steps already done before a throw stay done, because the catch blocks only set a toast.
        localAlbumDeletion.apply(album.id, familyId)
        eventAutoCollectMemberDefaults.markLeft(album.id)
        albumPinnedStore.unpin(album.id)
        coverStore.invalidate()
        albumSyncService.completeAlbumDeletion(album.id, familyId)
        // A failed entitlement refresh is swallowed, so it cannot turn a finished delete into a
        // failure toast.
        runCatching { entitlementCache.refresh(force = true) }
        publishSharedAlbumCreateHints()
        refresh()
        _uiState.update {
            it.copy(
                toast =
                    AlbumsToast.Res(
                        com.sysatra.feature.albums.R.string.albums_deleted_named,
                        listOf(album.title),
                    ),
            )
        }
    } catch (_: ApiException) {
        // API errors show the delete-failed message.
        _uiState.update {
            it.copy(
                toast = AlbumsToast.Res(R.string.albums_delete_failed),
            )
        }
    } catch (_: Exception) {
        _uiState.update {
            it.copy(
                toast = AlbumsToast.Res(R.string.albums_delete_failed),
            )
        }
    }
}
