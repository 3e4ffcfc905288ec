package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.ApiException
import javax.inject.Singleton

@Singleton
class AlbumSyncService private constructor(
    private val membershipStore: AlbumMembershipLocalStore,
) {

    /**
     * Sums per-fingerprint results, so ["a","a","b"] with "b" rejected registers "a" once and
     * reports only its counts.
     */
    private suspend fun registerOnServerEach(
        albumId: String,
        fingerprintIds: List<String>,
        viaAlbumContribute: Boolean,
    ): FlushAddResult {
        var created = 0
        var alreadyInAlbum = 0
        val alreadyInAlbumItems = ArrayList<String>()

        // distinct() keeps a repeated fingerprint from being registered and counted twice.
        for (fp in fingerprintIds.distinct()) {
            // 逐条注册，单条被拒（ApiException）时记录日志后继续下一条。
            try {
                val r = registerOnServer(
                    albumId = albumId,
                    fingerprintIds = listOf(fp),
                    viaAlbumContribute = viaAlbumContribute,
                )
                created += r.added
                alreadyInAlbum += r.alreadyInAlbum
                alreadyInAlbumItems += r.alreadyInAlbumItems
            } catch (e: ApiException) {
                // Keeps a failure in logging from ending the loop.
                runCatching {
                    Log.i(
                        "AlbumSync",
                        "flushAdds one 422 album=$albumId fp=$fp code=${e.code} notInFamily=${e.isFingerprintNotInFamily()}",
                    )
                }
            }
        }

        return FlushAddResult(
            created,
            alreadyInAlbum,
            0,
            alreadyInAlbumItems = alreadyInAlbumItems,
        )
    }

    private suspend fun clearUnreadyShareVideos(albumId: String, localIds: Set<String>) {
        localIds.forEach { id -> membershipStore.clearShareVideoSynced(albumId, id) }
    }
}
