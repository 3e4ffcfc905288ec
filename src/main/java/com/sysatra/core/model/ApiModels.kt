/*
 * Defines the JSON request and response shapes exchanged with the backend, plus pure extension
 * functions that turn those shapes into client decisions. Photo helpers merge a fetched detail
 * into a list item, decide which media a photo can play, and collect person names. Album helpers
 * work out permissions such as contribute, delete and leave, using explicit server fields first
 * and role or visibility rules otherwise. MessagePrintProjection converts between the wire print
 * state and the in-app MessagePrintState. Nothing here holds state, so the functions can be called
 * in any order.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 通用分页游标 */
@Serializable
data class CursorPage(
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)

// -----------------------------
// Me
// -----------------------------

@Serializable
data class MeDto(
    val id: String,
    val displayName: String,
    val email: String? = null,
    val storageUsed: Long = 0L,
    val storageQuota: Long = 0L,
)

// -----------------------------
// Albums
// -----------------------------

fun AlbumDto.coverIsManualFlag(): Boolean =
    coverIsManual == true || cover?.isManual == true

/**
 * 服务端封面指纹：先读 album 的 coverFingerprintId，再读当前封面的指纹；都为空白时为 null。
 */
fun AlbumDto.authoritativeCoverFingerprintId(): String? =
    coverFingerprintId?.trim()?.takeIf { it.isNotEmpty() }
        ?: cover?.fingerprintId?.trim()?.takeIf { it.isNotEmpty() }

/** 会话级打印资格模型。 */
@Serializable
data class PrinterSessionDto(
    val sessionId: String,
    val spaceId: String? = null,
    val messageId: String? = null,
    val sourceType: String,
    val sourceObjectId: String,
    val title: String? = null,
    val entered: Boolean = false,
    val entryQuotaApplied: Boolean = false,
    val messageCount: Int = 0,
    val expiresAt: String? = null,
    val entryReason: String? = null,
    val entrySource: String? = null,
    val purchaseId: String? = null,
    val freeEntitlementId: String? = null,
    val firstEnteredAt: String? = null,
)

@Serializable
data class PrinterSessionEntryRequest(
    val requestId: String,
)

/** 成员级打印资格模型。 */
@Serializable
data class PrinterKnowledgeDto(
    val eligible: Boolean = false,
    val generating: Boolean = false,
    val material: String? = null,
    val explanationSummary: String? = null,
    val evidenceSummary: MessagePrintEvidenceSummaryDto? = null,
    val eligibilityReasons: List<String> = emptyList(),
    val unavailableReasons: List<String> = emptyList(),
    val cachedAt: String? = null,
)

/** 服务端来源语义。 */
@Serializable
enum class AlbumPhotoItemKindDto {
    /**
     * The JSON value is the snake_case SerialName, not the constant name, so renaming a constant
     * leaves the wire format unchanged.
     */
    @SerialName("canonical")
    CANONICAL,
    @SerialName("shared_backup")
    SHARED_BACKUP,
    @SerialName("mutation_copy")
    MUTATION_COPY,
}

/**
 * revision has no default, so a payload without it fails to decode. missingPersonIds is nullable,
 * which lets an absent list be told apart from an empty one.
 */
@Serializable
data class ActionScopedSubjectPresenceDto(
    val personIds: List<String> = emptyList(),
    val missingPersonIds: List<String>? = null,
    val revision: String,
    val unknown: Boolean = false,
    val unknownReason: SubjectPresenceUnknownReason? = null,
)

/**
 * PERMISSION_DENIED is the only reason that can accompany unknown.
 */
@Serializable
enum class SubjectPresenceUnknownReason {
    @SerialName("permission_denied")
    PERMISSION_DENIED,
}

/** 用服务端详情补全字段；人物标签与人脸合并去重。 */
fun AlbumPhotoDto.mergingServerDetail(from: AlbumPhotoDto): AlbumPhotoDto =
    copy(
        coverThumbUrl = from.coverThumbUrl ?: coverThumbUrl,
        thumbUrl = from.thumbUrl ?: thumbUrl,
        shareImageUrl = from.shareImageUrl ?: shareImageUrl,
        shareDownloadToken = from.shareDownloadToken ?: shareDownloadToken,
        shareCrypto = from.shareCrypto ?: shareCrypto,
        shareVideoDownloadToken = from.shareVideoDownloadToken ?: shareVideoDownloadToken,
        shareVideoCrypto = from.shareVideoCrypto ?: shareVideoCrypto,
        shareVideoDurationMs = from.shareVideoDurationMs ?: shareVideoDurationMs,
        liveMotionUrl = from.liveMotionUrl ?: liveMotionUrl,
        liveMotionDownloadToken = from.liveMotionDownloadToken ?: liveMotionDownloadToken,
        liveMotionCrypto = from.liveMotionCrypto ?: liveMotionCrypto,
        presentationMemberCount = from.presentationMemberCount ?: presentationMemberCount,
        personTags = (personTags + from.personTags).distinctBy { "${it.personId}|${PersonFilterName.normalize(it.displayName)}" },
        photoFaces = (photoFaces + from.photoFaces).distinctBy { it.faceId ?: "${it.personId.orEmpty()}|${it.displayName.orEmpty()}" },
        uploadedBy = uploadedBy?.takeIf { it.isNotBlank() } ?: from.uploadedBy,
        uploadedByDisplayName = uploadedByDisplayName?.takeIf { it.isNotBlank() }
            ?: from.uploadedByDisplayName,
        hiResUserId = from.hiResUserId?.takeIf { it.isNotBlank() }
            ?: hiResUserId?.takeIf { it.isNotBlank() },
        localAssetId = localAssetId?.takeIf { it.isNotBlank() }
            ?: from.localAssetId,
        faceTagStatus = from.faceTagStatus ?: faceTagStatus,
        takenAt = from.takenAt ?: takenAt,
        addedAt = from.addedAt ?: addedAt,
        contentFingerprintId = from.contentFingerprintId ?: contentFingerprintId,
        origin = from.origin ?: origin,
        ownerBurstGroupKey = from.ownerBurstGroupKey ?: ownerBurstGroupKey,
        presentationSort = from.presentationSort ?: presentationSort,
        printState = from.printState ?: printState,
    )

/**
 * A share video is shown only when there is both a non-blank download token and crypto metadata.
 * This is stricter than isRemoteVideo, so a photo with duration 3000 and no token counts as a
 * remote video but shows no share video.
 */
fun AlbumPhotoDto.showsShareVideo(): Boolean =
    !shareVideoDownloadToken.isNullOrBlank() && shareVideoCrypto != null

fun AlbumPhotoDto.showsLiveMotion(): Boolean {
    // Live motion needs crypto metadata first; without it the URL or token alone is not enough.
    val c = liveMotionCrypto ?: return false
    // All three crypto parts must be non-blank, so a blank tag hides the motion even when a URL is
    // present.
    if (c.dekWrapped.isBlank() || c.nonce.isBlank() || c.tag.isBlank()) return false
    // Either a URL or a download token then suffices.
    return !liveMotionUrl.isNullOrBlank() || !liveMotionDownloadToken.isNullOrBlank()
}

/**
 * Either a known duration or a non-blank token marks the item as video, even if the crypto
 * metadata needed to play it is absent.
 */
fun AlbumPhotoDto.isRemoteVideo(): Boolean =
    shareVideoDurationMs != null || !shareVideoDownloadToken.isNullOrBlank()

/**
 * 人物标签与人脸的展示名（先标签后人脸），按归一化名去重并保持出现顺序。
 */
fun AlbumPhotoDto.remotePersonDisplayNames(): List<String> {
    // seen stores normalized keys for de-duplication, while out keeps the first trimmed spelling.
    // A face name that normalizes to the same key as an earlier tag therefore keeps the tag's
    // spelling.
    val seen = linkedSetOf<String>()
    val out = mutableListOf<String>()
    fun append(raw: String?) {
        val name = raw?.trim().orEmpty()
        // Null or whitespace-only names are dropped before they reach the de-duplication set.
        if (name.isEmpty()) return
        if (!seen.add(PersonFilterName.normalize(name))) return
        out.add(name)
    }
    // Tags are added before faces, so tag names win ties and appear first.
    personTags.forEach { append(it.displayName) }
    photoFaces.forEach { append(it.displayName) }
    return out
}

/** 有效上传者 id；缺省为空串。 */
fun AlbumPhotoDto.effectiveContributorId(): String = uploadedBy.orEmpty()

/** 原件请求目标；没有 hiResUserId 时退回上传者。 */
fun AlbumPhotoDto.originalRequestTargetUserId(): String =
    hiResUserId?.trim().orEmpty().takeIf { it.isNotEmpty() }
        ?: uploadedBy?.trim().orEmpty()

/**
 * 时间轴锚点：addedAt 优先，takenAt 次之，最后用 fallback。
 */
fun AlbumPhotoDto.effectiveAddedAt(fallback: String): String =
    addedAt ?: takenAt ?: fallback

/** 展示 Group 中的非代表条目在 Grid 中隐藏；未分组项可见。 */
fun AlbumPhotoDto.isPresentationHiddenInGrid(): Boolean {
    // A null id, or an id of 0 or less, counts as ungrouped and stays visible. With id 7, a
    // non-representative item is hidden and the representative is shown.
    val gid = presentationGroupId ?: return false
    return gid > 0L && !isPresentationRepresentative
}

/** 是否拥有合集贡献权：优先服务端 canContribute，缺省时按角色推算。 */
fun AlbumDto.effectiveCanContribute(): Boolean =
    canContribute ?: AlbumRoleResolver.resolveCanContribute(myRole, isOwnedByMe == true)

/**
 * Uses the same rule as the AlbumDto overload: the server's canContribute wins, and otherwise the
 * role resolver decides.
 */
fun AlbumDetailDto.effectiveCanContribute(): Boolean =
    canContribute ?: AlbumRoleResolver.resolveCanContribute(myRole, isOwnedByMe == true)

/**
 * 是否可向合集添加照片：自己的合集，或拥有贡献权。
 */
fun AlbumDto.canAddPhotos(): Boolean =
    isOwnedByMe == true || effectiveCanContribute()

/** 受邀加入的合集：visibility=friends、非本人建且有贡献权。 */
fun AlbumDto.isInvitedContributor(): Boolean =
    visibility == "friends" &&
        isOwnedByMe != true &&
        effectiveCanContribute()

/** 参与共享协作、非本人建且有贡献权的合集。 */
fun AlbumDto.addsViaContribute(): Boolean =
    participatesInSharedCollaboration() &&
        isOwnedByMe != true &&
        effectiveCanContribute()

/**
 * 是否可在本机删除合集：rolling 合集不可；有角色时只看是否 owner；
 * 无角色时须为本人所有且未与他人共享。
 */
fun AlbumDto.canDeleteOnDevice(): Boolean =
    if (type == "rolling") {
        // Rolling albums are never deletable on device, even when the user owns them.
        false
    } else if (myRole != null) {
        // When a role is present, only a normalized OWNER may delete, and isOwnedByMe is ignored.
        AlbumGrantAccess.normalizedAccessRole(myRole) == SharedParticipationRole.OWNER
    } else {
        // With no role, the user must own the album and the visibility must not be shared with
        // others.
        isOwnedByMe == true && !AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)
    }

/**
 * 是否可退出共享合集：owner、自己的 rolling 合集及可删除的合集不可退出。
 */
fun AlbumDto.canLeaveSharedAlbum(): Boolean {
    // An owner cannot leave, whatever the other flags say.
    if (myRole != null && AlbumGrantAccess.normalizedAccessRole(myRole) == SharedParticipationRole.OWNER) {
        return false
    }
    // The user's own rolling album cannot be left, even though canDeleteOnDevice refuses rolling
    // albums.
    if (type == "rolling" && isOwnedByMe == true) return false
    // An album that can be deleted cannot also be left, so the two actions never apply to the same
    // album.
    if (canDeleteOnDevice()) return false
    // 服务端同时给出两项 grant 时以其为准。
    if (hasUserGrant != null && hasGroupAccess != null) {
        // For example, a user grant of false with group access of true still allows leaving.
        return hasUserGrant || hasGroupAccess
    }
    // 否则按 visibility 与 grant 访问推断。
    return AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) ||
        isListedGrantPrivateAlbum() ||
        hasGrantBasedSharedAccess()
}

/**
 * Mirrors AlbumDto.isInvitedContributor, with effectiveCanContribute taken from the detail
 * overload.
 */
fun AlbumDetailDto.isInvitedContributor(): Boolean =
    visibility == "friends" &&
        isOwnedByMe != true &&
        effectiveCanContribute()

/**
 * Counts every item that was sent but neither added nor unready as already in the album, and never
 * reports fewer than the server does. Sent 10, added 6, unready 1 gives 3, which beats a server
 * value of 2. Sent 3, added 4, unready 0 clamps to 0.
 */
fun reconciledAlreadyInAlbumCount(
    sentCount: Int,
    added: Int,
    alreadyInAlbum: Int,
    unreadyCount: Int,
): Int = maxOf(alreadyInAlbum, (sentCount - added - unreadyCount).coerceAtLeast(0))

/** 展示名：优先非空的 meDisplayName。 */
fun PersonDto.effectiveDisplayName(): String =
    meDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: displayName

/** 「选择要约」请求。 */
@Serializable
data class AlbumSelectionOfferRequest(
    val spaceId: String? = null,
    val selectedPhotoIds: List<String>,
    val targetAlbumId: String,
    val idempotencyKey: String,
    val deviceId: String?,
)

/** 选择要约响应。 */
@Serializable
data class AlbumSelectionOfferResponse(
    val added: Int,
    val alreadyInAlbum: Int,
    val requestedCount: Int,
    val visibleCount: Int,
)

/**
 * Every field is optional with a null default, so a request can carry any subset of album edits.
 */
@Serializable
data class EditAlbumRequest(
    val spaceId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val coverPhotoId: String? = null,
    val visibility: String? = null,
    val allowMembersInvite: Boolean? = null,
)

/**
 * photoIds is required while spaceId may be omitted.
 */
@Serializable
data class AddPhotosRequest(
    val spaceId: String? = null,
    val photoIds: List<String>,
)

// -----------------------------
// Messages (chat & context memo)
// -----------------------------

@Serializable
data class MessagePersonTagInputDto(
    val faceId: String? = null,
    val personId: String? = null,
    val displayName: String? = null,
)

/**
 * The server form of a tag requires id, personId and displayName, unlike the all-optional
 * MessagePersonTagInputDto used when sending.
 */
@Serializable
data class MessagePersonTagDto(
    val id: String,
    val personId: String,
    val displayName: String,
    val faceId: String? = null,
)

/**
 * createdAt defaults to an empty string, and printState is null when the server sends none.
 */
@Serializable
data class MessageDto(
    val id: String,
    val spaceId: String,
    val type: String, // text | sticker | memo_request | context_memo | photo
    /** text：原文；context_memo：解锁后可为 null */
    val body: String? = null,
    /** text：服务端净化后的正文。 */
    val bodySanitized: String? = null,
    val photoId: String? = null,
    val memoId: String? = null,
    val stickerVersionId: String? = null,
    val myReaction: String? = null,
    val personTags: List<MessagePersonTagDto> = emptyList(),
    val createdAt: String = "",
    val printEligible: Boolean = false,
    val printState: MessagePrintStateDto? = null,
)

/** 服务端打印状态。 */
@Serializable
enum class MessagePrintStateDto {
    // Each constant has a matching MessagePrintState, through MessagePrintProjection.remote.
    @SerialName("taken_down")
    TAKEN_DOWN,
    @SerialName("revoked")
    REVOKED,
    @SerialName("expired")
    EXPIRED,
    @SerialName("snapshot_rebuild_failed")
    SNAPSHOT_REBUILD_FAILED,
    @SerialName("data_misaligned")
    DATA_MISALIGNED,
    @SerialName("await_auth")
    AWAIT_AUTH,
    @SerialName("await_entry")
    AWAIT_ENTRY,
    @SerialName("ready_to_interpret")
    READY_TO_INTERPRET,
    @SerialName("interpretation_processing")
    INTERPRETATION_PROCESSING,
    @SerialName("canonical_snapshot_granted")
    CANONICAL_SNAPSHOT_GRANTED,
}

/** 打印证据摘要包络唯一接受的版本。 */
const val ANDROID_VISION_CANONICAL_ENVELOPE_VERSION = "android_vision_canonical_v1"

/** 打印证据摘要包络。 */
@Serializable
data class MessagePrintEvidenceSummaryDto(
    val version: String,
    val sourceType: MessagePrintEvidenceSourceType,
    val summary: String = "",
) {
    /**
     * Decoding runs this check, so an evidence summary with any other version fails to decode, and
     * so does the PrinterKnowledgeDto that contains it.
     */
    init {
        require(version == ANDROID_VISION_CANONICAL_ENVELOPE_VERSION)
    }
}

/**
 * LOCAL_VAULT_ANALYSIS_DETAIL is the only source type that will decode.
 */
@Serializable
enum class MessagePrintEvidenceSourceType {
    @SerialName("local_vault_analysis_detail")
    LOCAL_VAULT_ANALYSIS_DETAIL,
}

/**
 * Pairs the in-app print state with the wire state derived locally, and maps server states back to
 * the app enum.
 */
internal object MessagePrintProjection {
    fun local(
        hasAuthorizedRemoteItem: Boolean,
        purchased: Boolean,
    ): Pair<MessagePrintState, MessagePrintStateDto?> =
        if (hasAuthorizedRemoteItem) {
            // Purchased gives READY_TO_INTERPRET for both values; not purchased gives AWAIT_AUTH
            // for both.
            val state = if (purchased) MessagePrintState.READY_TO_INTERPRET else MessagePrintState.AWAIT_AUTH
            state to if (purchased) MessagePrintStateDto.READY_TO_INTERPRET else MessagePrintStateDto.AWAIT_AUTH
        } else {
            // Without an authorized remote item, the local state is NONE and there is no wire
            // state to send.
            MessagePrintState.NONE to null
        }

    /**
     * The when has no else branch, so adding a MessagePrintStateDto constant will not compile
     * until this mapping handles it.
     */
    fun remote(value: MessagePrintStateDto): MessagePrintState =
        when (value) {
            MessagePrintStateDto.TAKEN_DOWN -> MessagePrintState.TAKEN_DOWN
            MessagePrintStateDto.REVOKED -> MessagePrintState.REVOKED
            MessagePrintStateDto.EXPIRED -> MessagePrintState.EXPIRED
            MessagePrintStateDto.SNAPSHOT_REBUILD_FAILED -> MessagePrintState.SNAPSHOT_REBUILD_FAILED
            MessagePrintStateDto.DATA_MISALIGNED -> MessagePrintState.DATA_MISALIGNED
            MessagePrintStateDto.AWAIT_AUTH -> MessagePrintState.AWAIT_AUTH
            MessagePrintStateDto.AWAIT_ENTRY -> MessagePrintState.AWAIT_ENTRY
            MessagePrintStateDto.READY_TO_INTERPRET -> MessagePrintState.READY_TO_INTERPRET
            MessagePrintStateDto.INTERPRETATION_PROCESSING -> MessagePrintState.INTERPRETATION_PROCESSING
            MessagePrintStateDto.CANONICAL_SNAPSHOT_GRANTED -> MessagePrintState.CANONICAL_SNAPSHOT_GRANTED
        }
}

/**
 * idempotencyKey and deviceId have no defaults, so every send must supply both.
 */
@Serializable
data class MsgRequest(
    val spaceId: String,
    val type: String,
    val body: String? = null,
    val photoId: String? = null,
    val stickerVersionId: String? = null,
    val personTags: List<MessagePersonTagInputDto> = emptyList(),
    val idempotencyKey: String,
    val deviceId: String,
)

/**
 * personTags is nullable, so an omitted tag list can be told apart from an explicitly empty one.
 */
@Serializable
data class MsgPatchRequest(
    val body: String? = null,
    val personTags: List<MessagePersonTagInputDto>? = null,
)

@Serializable
data class MemoUnlockRequest(
    val idempotencyKey: String,
    val deviceId: String,
)

@Serializable
data class ReactionRequest(
    val emoji: String, // 空串=去掉我的 reaction
    val idempotencyKey: String,
)

/** 待处理的备忘请求列表项。 */
@Serializable
data class MemoRequestPendingDto(
    val messageId: String,
    val spaceId: String,
    val requesterId: String,
    val photoId: String,
    val createdAt: String = "",
)

// 通用 accepted
@Serializable
data class AcceptedDto(
    val accepted: Boolean = true,
)

/** 后端统一错误体 */
@Serializable
data class ApiErrorBody(
    val error: ApiErrorPayload,
)

/**
 * code is required; message falls back to an empty string, and details holds any JSON object or
 * null.
 */
@Serializable
data class ApiErrorPayload(
    val code: String,
    val message: String = "",
    val details: kotlinx.serialization.json.JsonObject? = null,
)
