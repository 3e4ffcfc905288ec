/*
 * Plans requests for original-resolution photos in an album, with one target for each user that a
 * request would go to. inFlightCover first folds existing request DTOs for the album into two
 * sets: covered fingerprints, and photographers covered by album-wide requests that list no
 * photos. photoNeed combines that cover with local state to classify one photo, and plan receives
 * this classification as a callback. plan and planSelection both group photos by target user and
 * return targets ordered by sortTargets. The remaining functions turn targets, skip reasons and
 * send results into display strings through OriginalRequestCopy.
 */
package com.sysatra.feature.shared

import android.content.res.Resources
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestScope
import com.sysatra.core.model.OriginalRequestStatus
import java.time.Instant

/**
 * 相册原图批量申请的目标聚合。
 *
 * 本功能对**同一 photographer 只发一条申请**。
 *
 * 某张照片是否「需要申请」取决于**是否已存在覆盖它的活跃申请**，而非本地是否缓存过原图：
 *  - 含不可兑现过滤的活跃申请覆盖（PENDING / UPLOADING / DOWNLOADING，TTL 内 AVAILABLE）→ 跳过，等作者兑现
 *  - 无本地原图且未存入相册 → 可申请
 *  - 已保存相册 → 跳过
 */
object AlbumOriginalRequestPlanner {

    /**
     * Upper bound on the target count for which namesLine lists each person; with one target, or
     * more than this, namesLine returns null.
     */
    const val NAMED_CONTRIBUTOR_LIMIT = 8

    /**
     * Scope strings stored on PhotographerTarget; confirmTitle compares a target's scope against
     * ALBUM.
     */
    object Scope {
        const val ALBUM = "album"
        const val BATCH = "batch"
        const val SINGLE = "single"
    }

    /** 某张照片当前是否需要 / 不需要 / 等待原图申请。 */
    enum class PhotoNeed {
        /** 已有本地原图或已存入相册，跳过。 */
        AlreadySaved,

        /** 已缓存原图但未存入相册，跳过。 */
        CachedUnsaved,

        /** 已被某条活跃申请覆盖，等作者兑现，本轮跳过。 */
        InFlight,

        /** 需要：无本地原图且未存入相册，且未被任何活跃申请覆盖。 */
        Requestable,
    }

    data class PhotoEntry(
        val fingerprintId: String,
        val uploadedBy: String,
        val hiResUserId: String = "",
    ) {
        /**
         * Prefers hiResUserId when it is non-blank after trimming, otherwise uses the trimmed
         * uploadedBy; e.g. hiResUserId " " with uploadedBy "u1 " gives "u1". The result is empty
         * when both are blank.
         */
        fun originalRequestTargetUserId(): String =
            hiResUserId.trim().takeIf { it.isNotEmpty() } ?: uploadedBy.trim()
    }

    /** 一条聚合后的「向 photographer 发申请」待处理项。 */
    data class PhotographerTarget(
        val photographerId: String,
        val photographerName: String,
        val scope: String,
        /** batch / single 时为可申请照片的 fingerprintId；album 时为空。 */
        val photoFingerprintIds: List<String>,
        val photoCount: Int,
    )

    /** 一轮规划结果：可申请目标，或为什么一个都没有。 */
    data class Plan(
        val targets: List<PhotographerTarget>,
        val skipReason: SkipReason?,
    )

    sealed class SkipReason {
        data object NoOthersPhotos : SkipReason()
        data object AllSaved : SkipReason()
        data class AllInFlight(val photographerCount: Int) : SkipReason()
        data object AllDownloaded : SkipReason()
    }

    /**
     * 判定单张照片当前的需求状态。
     * 本地原图已在身（缓存或已存相册）优先于 [PhotoNeed.InFlight]：无需再期待申请兑现。
     */
    fun photoNeed(
        photographerId: String,
        fingerprintId: String,
        hasLocalOriginal: Boolean,
        isSavedToPhotos: Boolean,
        isCached: Boolean,
        inFlight: InFlightCover,
    ): PhotoNeed = when {
        // Branch order matters: local state is checked before the cover, so a photo that is both
        // cached and covered is CachedUnsaved, not InFlight.
        hasLocalOriginal || isSavedToPhotos -> PhotoNeed.AlreadySaved
        isCached -> PhotoNeed.CachedUnsaved
        fingerprintId in inFlight.fingerprintIds -> PhotoNeed.InFlight
        // An album-scope request that lists no photos covers every photo of that photographer,
        // whatever its fingerprint.
        photographerId in inFlight.unenumeratedAlbumPhotographers -> PhotoNeed.InFlight
        else -> PhotoNeed.Requestable
    }

    /** 活跃申请覆盖面（跳过判定依据）。 */
    data class InFlightCover(
        val fingerprintIds: Set<String>,
        val unenumeratedAlbumPhotographers: Set<String>,
    )

    /**
     * Counts and groups only; the needForPhoto callback decides each photo's PhotoNeed, for
     * example through photoNeed with an InFlightCover.
     */
    fun plan(
        photos: List<PhotoEntry>,
        currentUserId: String,
        displayNameForUserId: (userId: String) -> String,
        needForPhoto: (PhotoEntry) -> PhotoNeed,
    ): Plan {
        val selfId = currentUserId.trim()
        /**
         * The target id is already trimmed, so this drops photos with no target user and photos
         * that would go to the trimmed current user.
         */
        val others = photos.filter {
            val uid = it.originalRequestTargetUserId()
            uid.isNotBlank() && uid != selfId
        }
        if (others.isEmpty()) {
            return Plan(emptyList(), SkipReason.NoOthersPhotos)
        }

        /**
         * Linked collections keep first-seen order, so before sorting, targets follow photo order.
         */
        val inFlightByPhotographer = linkedSetOf<String>()
        val eligibleByPhotographer = linkedMapOf<String, MutableList<PhotoEntry>>()
        val othersCountByPhotographer = linkedMapOf<String, Int>()
        var anyCached = false
        var anySaved = false

        for (p in others) {
            val uid = p.originalRequestTargetUserId()
            // Counts every photo of the user, whatever its need, so the album/batch test below
            // compares the requestable photos against all of that user's photos.
            othersCountByPhotographer[uid] = (othersCountByPhotographer[uid] ?: 0) + 1
            when (needForPhoto(p)) {
                PhotoNeed.CachedUnsaved -> anyCached = true
                PhotoNeed.AlreadySaved -> anySaved = true
                PhotoNeed.InFlight -> inFlightByPhotographer.add(uid)
                PhotoNeed.Requestable -> eligibleByPhotographer.getOrPut(uid) { mutableListOf() }.add(p)
            }
        }

        // 每人只发一条申请：其照片全部可申请时为 album，否则为 batch。
        val targets = eligibleByPhotographer.mapNotNull { (uid, group) ->
            if (group.isEmpty()) return@mapNotNull null
            // Example: a user has 5 photos and all 5 are requestable, giving ALBUM with an empty
            // id list; if 3 are requestable and 2 saved, the result is BATCH with those 3 ids.
            val totalOthersForUser = othersCountByPhotographer[uid] ?: group.size
            val isWholeAlbum = group.size == totalOthersForUser
            PhotographerTarget(
                photographerId = uid,
                photographerName = displayNameForUserId(uid),
                photoFingerprintIds = if (isWholeAlbum) emptyList() else group.map { it.fingerprintId },
                photoCount = group.size,
                scope = if (isWholeAlbum) Scope.ALBUM else Scope.BATCH,
            )
        }

        val sorted = sortTargets(targets)
        return when {
            sorted.isNotEmpty() -> Plan(sorted, null)
            // Priority when there are no targets: a cached photo outranks in-flight ones, which
            // outrank saved ones; e.g. one cached and two in-flight photos yield AllDownloaded.
            anyCached -> Plan(emptyList(), SkipReason.AllDownloaded)
            inFlightByPhotographer.isNotEmpty() ->
                Plan(emptyList(), SkipReason.AllInFlight(inFlightByPhotographer.size))
            anySaved -> Plan(emptyList(), SkipReason.AllSaved)
            else -> Plan(emptyList(), SkipReason.NoOthersPhotos)
        }
    }

    /** 显式选片入口：照片来自选中项而非整辑 diff。 */
    fun planSelection(
        photos: List<PhotoEntry>,
        currentUserId: String,
        displayNameForUserId: (userId: String) -> String,
    ): List<PhotographerTarget> {
        // No need classification happens here: every selected photo belonging to another user is
        // included.
        val selfId = currentUserId.trim()
        val byOwner = linkedMapOf<String, MutableList<PhotoEntry>>()
        for (p in photos) {
            val uid = p.originalRequestTargetUserId()
            if (uid.isEmpty() || uid == selfId) continue
            byOwner.getOrPut(uid) { mutableListOf() }.add(p)
        }
        val targets = byOwner.map { (uid, group) ->
            PhotographerTarget(
                photographerId = uid,
                photographerName = displayNameForUserId(uid),
                photoFingerprintIds = group.map { it.fingerprintId },
                photoCount = group.size,
                scope = if (group.size <= 1) Scope.SINGLE else Scope.BATCH,
            )
        }
        return sortTargets(targets)
    }

    /**
     * 从 [OriginalRequestDto] 聚合活跃申请覆盖面。
     *
     * AVAILABLE 非 TTL 过期时也覆盖照片。
     * [nowEpochMillis] 仅用于判定 downloadTTL 是否已过期。
     */
    fun inFlightCover(
        requests: List<OriginalRequestDto>,
        albumId: String,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): InFlightCover {
        val fingerprintIds = linkedSetOf<String>()
        val unenumeratedPhotographers = linkedSetOf<String>()
        val activeStatuses = setOf(
            OriginalRequestStatus.PENDING,
            OriginalRequestStatus.UPLOADING,
            OriginalRequestStatus.DOWNLOADING,
        )

        for (request in requests) {
            // Requests for other albums are ignored.
            if (request.albumId != albumId) continue
            val isCovering = when {
                // PENDING, UPLOADING and DOWNLOADING cover regardless of TTL; AVAILABLE covers
                // only while unexpired; any other status covers nothing.
                request.statusEnum() in activeStatuses -> true
                request.statusEnum() == OriginalRequestStatus.AVAILABLE &&
                    !isDownloadTtlExpired(request.ttlExpiresAt, nowEpochMillis) -> true
                else -> false
            }
            if (!isCovering) continue

            val covered = request.photoFingerprintIds()
            // A covering request that lists no fingerprints adds its counterparty to the
            // unenumerated set only when it is album-scoped with a non-blank user id; otherwise it
            // adds nothing.
            if (covered.isEmpty()) {
                if (request.scopeEnum() == OriginalRequestScope.ALBUM) {
                    request.counterparty.userId.trim().takeIf { it.isNotEmpty() }?.let {
                        unenumeratedPhotographers.add(it)
                    }
                }
                continue
            }
            // For AVAILABLE with a non-empty availablePhotoIds, those ids are added instead of the
            // listed fingerprints, and no exclusions are applied.
            if (request.statusEnum() == OriginalRequestStatus.AVAILABLE &&
                !request.availablePhotoIds.isNullOrEmpty()
            ) {
                fingerprintIds.addAll(request.availablePhotoIds.orEmpty())
                continue
            }
            // Unfulfillable and rejected ids are removed so those photos can become Requestable
            // again; e.g. covered [a, b, c] with rejected [b] adds a and c.
            val excluded = request.unfulfillablePhotoIds.orEmpty().toSet() +
                request.rejectedPhotoIds.orEmpty().toSet()
            fingerprintIds.addAll(covered.filterNot { it in excluded })
        }
        return InFlightCover(fingerprintIds, unenumeratedPhotographers)
    }

    /**
     * A missing, blank or unparseable ISO-8601 instant counts as not expired, so such AVAILABLE
     * requests keep covering; expiry exactly at now is also not expired.
     */
    private fun isDownloadTtlExpired(ttlExpiresAt: String?, nowEpochMillis: Long): Boolean {
        if (ttlExpiresAt.isNullOrBlank()) return false
        val expiryMs = runCatching { Instant.parse(ttlExpiresAt).toEpochMilli() }.getOrNull()
            ?: return false
        return expiryMs < nowEpochMillis
    }

    /**
     * Most photos first, then by name ignoring case; sortedWith is stable, so entries that tie on
     * both keep their input order.
     */
    private fun sortTargets(targets: List<PhotographerTarget>): List<PhotographerTarget> =
        targets.sortedWith(
            compareByDescending<PhotographerTarget> { it.photoCount }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.photographerName },
        )

    /** 把 [SkipReason] 转为用户可读 toast；NoOthersPhotos 无提示。 */
    fun skipToast(reason: SkipReason): String? = when (reason) {
        is SkipReason.AllDownloaded -> "其他人的原图都已下载，可保存到相册"
        is SkipReason.AllSaved -> "其他人的原图都已保存到相册"
        is SkipReason.AllInFlight -> OriginalRequestCopy.albumSkipInFlight(reason.photographerCount)
        is SkipReason.NoOthersPhotos -> null
    }

    fun previewTitle(
        res: Resources,
        albumTitle: String,
        targets: List<PhotographerTarget>,
    ): String {
        // Sums photoCount across all targets, not only the first.
        val totalCount = targets.sumOf { it.photoCount }
        // Exactly one target gets the per-person title with the album title; zero or several use
        // the multi form, so an empty list shows count 0.
        return if (targets.size == 1) {
            val t = targets.first()
            OriginalRequestCopy.albumPreviewTitle(res, t.photographerName, albumTitle, totalCount)
        } else {
            OriginalRequestCopy.albumPreviewMulti(res, targets.size, totalCount)
        }
    }

    fun namesLine(res: Resources, targets: List<PhotographerTarget>): String? {
        if (targets.size !in 2..NAMED_CONTRIBUTOR_LIMIT) return null
        return targets.joinToString(" · ") { OriginalRequestCopy.albumPersonLine(res, it.photographerName, it.photoCount) }
    }

    fun confirmBody(res: Resources, targets: List<PhotographerTarget>): String =
        if (targets.size <= 1) {
            // With no targets an empty name is passed.
            OriginalRequestCopy.confirmBody(res, targets.firstOrNull()?.photographerName.orEmpty())
        } else {
            res.getString(OriginalRequestCopy.confirmBodyMultiRes())
        }

    fun confirmTitle(res: Resources, targets: List<PhotographerTarget>): String =
        if (targets.size <= 1) {
            // A lone ALBUM-scope target gets the generic sheet title instead of the per-person
            // title.
            if (targets.any { it.scope == Scope.ALBUM }) {
                res.getString(OriginalRequestCopy.sheetTitleRes())
            } else {
                OriginalRequestCopy.confirmTitle(res, targets.firstOrNull()?.photographerName.orEmpty())
            }
        } else {
            res.getString(OriginalRequestCopy.sheetTitleRes())
        }

    data class SendResult(
        val succeededCount: Int,
        val failedCount: Int,
        val firstSucceededName: String,
    )

    /**
     * No failures and exactly one success use the named toast; no failures otherwise (including
     * zero successes) use the count; any failure uses the partial toast.
     */
    fun sentToast(result: SendResult): String = when {
        result.failedCount == 0 && result.succeededCount == 1 ->
            OriginalRequestCopy.sentToast(result.firstSucceededName)
        result.failedCount == 0 -> OriginalRequestCopy.sentToastMulti(result.succeededCount)
        else -> OriginalRequestCopy.sentToastPartial(result.succeededCount, result.failedCount)
    }
}
