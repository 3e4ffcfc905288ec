/*
 * Keeps a list of in-app notification messages as one JSON string in the profile DataStore, capped
 * at 20 entries, plus a separate string set of ids the user has read. Each append method builds a
 * message with its own id pattern, icon and Chinese title, then passes it to insert or upsert.
 * insert always puts a new entry at the front. upsert replaces an entry with the same id where it
 * stands, or puts it at the front if none exists. Readers go through decodeMessages, which parses
 * the JSON and sets isRead from the read-id set, either as a live flow or as a one-time snapshot.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.sysatra.core.model.SharingEndedReason
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class InAppMessageStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Read state is kept only in this set, never in the message JSON. markRead adds ids here
     * without checking that a listed message has that id.
     */
    private val readIdsKey = stringSetPreferencesKey("in_app_read_ids")
    private val customMessagesKey = stringPreferencesKey("in_app_custom_messages")

    /**
     * Emits again on every change to the profile DataStore, including read-id changes, and decodes
     * the whole JSON each time.
     */
    val messagesFlow: Flow<List<InAppMessage>> =
        context.profileDataStore.data.map { prefs -> decodeMessages(prefs) }

    suspend fun allMessages(): List<InAppMessage> {
        val prefs = context.profileDataStore.data.first()
        return decodeMessages(prefs)
    }

    /**
     * Counts messages in the current snapshot whose id is not in the read-id set.
     */
    suspend fun unreadCount(): Int = allMessages().count { !it.isRead }

    suspend fun markRead(id: String) {
        context.profileDataStore.edit { prefs ->
            val read = prefs[readIdsKey].orEmpty().toMutableSet()
            read += id
            prefs[readIdsKey] = read
        }
    }

    /**
     * Replaces the read set with the ids of the messages listed now, which drops ids of messages
     * no longer in the list. The read and the write are separate steps, not one edit, so a message
     * appended between them stays unread.
     */
    suspend fun markAllRead() {
        val all = allMessages()
        val ids = all.map { it.id }.toSet()
        context.profileDataStore.edit { prefs -> prefs[readIdsKey] = ids }
    }

    suspend fun appendMessage(message: InAppMessage) {
        insert(message)
    }

    suspend fun appendSharedAlbumContribution(
        albumId: String,
        albumTitle: String,
        contributorName: String,
        count: Int,
    ) {
        // Passes count before the name because the callee takes its parameters in a different
        // order. mergeKey is left null, so the default album-and-actor key applies.
        appendAlbumPhotosAdded(albumId, albumTitle, count, contributorName)
    }

    suspend fun appendAlbumPhotosAdded(
        albumId: String,
        albumTitle: String,
        count: Int,
        actorName: String = "你",
        mergeKey: String? = null,
    ) {
        val safeActor = actorName.ifBlank { "你" }
        // With albumId "a1" and a blank actor, the id becomes
        // "photos-added-album.photos_added:a1:你". A later addition by the same actor to the same
        // album replaces that entry's count and time instead of adding to them.
        val uid = mergeKey ?: "album.photos_added:$albumId:$safeActor"
        upsert(
            InAppMessage(
                id = "photos-added-$uid",
                section = SECTION_TODAY,
                icon = "📁",
                title = "$safeActor 向《$albumTitle》添加了照片",
                emphasis = "$count 张",
                timeLabel = formatNow(),
                albumId = albumId,
            )
        )
    }

    suspend fun appendContributorRoleGranted(
        albumId: String,
        albumTitle: String,
        ownerName: String,
    ) {
        // The id ends in the current time in milliseconds, so each call adds a separate entry
        // rather than merging with earlier ones.
        insert(
            InAppMessage(
                id = "contrib-grant-$albumId-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "📸",
                title = "$ownerName 授予你在《$albumTitle》的加片权限",
                timeLabel = formatNow(),
                albumId = albumId,
            )
        )
    }

    suspend fun appendAlbumSharedToGroup(
        albumId: String,
        albumTitle: String,
        sharerName: String,
    ) {
        // The id is keyed only by album, so a repeat share of the same album replaces the earlier
        // entry, even when the sharer is different.
        val id = "shared-to-group-$albumId"
        val title = "${sharerName.ifBlank { "好友" }}分享了相册《$albumTitle》"
        val time = formatNow()
        upsert(
            InAppMessage(
                id = id,
                section = SECTION_TODAY,
                icon = "👥",
                title = title,
                timeLabel = time,
                albumId = albumId,
            ),
        )
    }

    suspend fun appendAlbumSharedToFamily(
        albumId: String,
        albumTitle: String,
        sharerName: String,
    ) {
        // The prefix differs from the group-share id, so a group share and a family share of one
        // album show as two entries.
        val id = "shared-to-family-$albumId"
        val title = "${sharerName.ifBlank { "好友" }}和家人分享了相册《$albumTitle》"
        val time = formatNow()
        upsert(
            InAppMessage(
                id = id,
                section = SECTION_TODAY,
                icon = "🏠",
                title = title,
                timeLabel = time,
                albumId = albumId,
            ),
        )
    }

    suspend fun appendContributorRoleRevoked(albumTitle: String) {
        insert(
            InAppMessage(
                id = "contrib-revoke-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "🔒",
                title = "你在《$albumTitle》的加片权限已收回",
                timeLabel = formatNow(),
            )
        )
    }

    suspend fun appendSharingEnded(albumTitle: String, reason: SharingEndedReason) {
        // There is no else branch, so adding a SharingEndedReason value stops this from compiling
        // until it is handled. PRIVATE and NOT_FRIENDS_SCOPE produce the same title.
        val title = when (reason) {
            SharingEndedReason.PRIVATE,
            SharingEndedReason.NOT_FRIENDS_SCOPE -> "《$albumTitle》已停止共享"
            SharingEndedReason.FAMILY -> "《$albumTitle》的家庭共享已结束"
        }
        insert(
            InAppMessage(
                id = "sharing-ended-$albumTitle-${reason.name}-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "🔒",
                title = title,
                timeLabel = formatNow(),
            )
        )
    }

    suspend fun appendAlbumDeleted(albumTitle: String) {
        insert(
            InAppMessage(
                id = "album-deleted-$albumTitle-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "🗑",
                title = "《$albumTitle》已被删除",
                timeLabel = formatNow(),
            )
        )
    }

    suspend fun appendParticipantRemoved(albumTitle: String) {
        insert(
            InAppMessage(
                id = "participant-removed-$albumTitle-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "🚫",
                title = "你已被移出《$albumTitle》",
                timeLabel = formatNow(),
            )
        )
    }

    /**
     * The id carries no album or order key, only the time, so every call adds a new entry.
     */
    suspend fun appendOrderDelivered(albumTitle: String) {
        insert(
            InAppMessage(
                id = "custom-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "🖨",
                title = "《$albumTitle》冲印订单已提交",
                timeLabel = formatNow(),
            )
        )
    }

    suspend fun appendOriginalRequestPending(
        requestId: String,
        albumId: String,
        albumTitle: String,
        requesterName: String,
        photoCount: Int,
    ) {
        // Keyed by request id, so a repeat of the same pending request refreshes one entry. The
        // count is shown only for more than one photo: 3 gives "3 张", and 1 gives no emphasis.
        upsert(
            InAppMessage(
                id = "original-pending-$requestId",
                section = SECTION_TODAY,
                icon = "⬇️",
                title = "$requesterName 请求《$albumTitle》原图",
                emphasis = if (photoCount > 1) "$photoCount 张" else null,
                timeLabel = formatNow(),
                albumId = albumId,
            )
        )
    }

    suspend fun appendOriginalRequestApproved(
        requestId: String,
        albumId: String,
        albumTitle: String,
        photographerName: String,
    ) {
        // The approved, rejected and pending entries use different prefixes. An entry for the same
        // request under another prefix therefore stays in the list.
        upsert(
            InAppMessage(
                id = "original-approved-$requestId",
                section = SECTION_TODAY,
                icon = "✅",
                title = "$photographerName 已同意你的原图请求",
                emphasis = albumTitle,
                timeLabel = formatNow(),
                albumId = albumId,
            )
        )
    }

    suspend fun appendOriginalRequestRejected(
        requestId: String,
        albumId: String,
        albumTitle: String,
        photographerName: String,
    ) {
        upsert(
            InAppMessage(
                id = "original-rejected-$requestId",
                section = SECTION_TODAY,
                icon = "❌",
                title = "$photographerName 拒绝了你的原图请求",
                emphasis = albumTitle,
                timeLabel = formatNow(),
                albumId = albumId,
            )
        )
    }

    suspend fun appendAlbumPhotosRemoved(
        albumId: String,
        albumTitle: String,
        count: Int,
        actorName: String,
    ) {
        // Unlike photo additions, removals are never merged: each call inserts a new time-stamped
        // entry.
        insert(
            InAppMessage(
                id = "photos-removed-$albumId-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "🗑",
                title = "$actorName 从《$albumTitle》移除了照片",
                emphasis = "$count 张",
                timeLabel = formatNow(),
                albumId = albumId,
            ),
        )
    }

    suspend fun appendFamilyJoinApproved(familyName: String) {
        insert(
            InAppMessage(
                id = "family-join-approved-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "👨‍👩‍👧",
                title = "已加入「$familyName」",
                timeLabel = formatNow(),
            ),
        )
    }

    suspend fun appendFamilyJoinRejected(familyName: String) {
        insert(
            InAppMessage(
                id = "family-join-rejected-${System.currentTimeMillis()}",
                section = SECTION_TODAY,
                icon = "🚫",
                title = "加入「$familyName」的申请未通过",
                timeLabel = formatNow(),
            ),
        )
    }

    suspend fun appendFamilyOriginalAutoShared(
        requestId: String,
        albumId: String,
        albumTitle: String,
        requesterName: String,
        photoCount: Int,
    ) {
        upsert(
            InAppMessage(
                id = "original-auto-shared-$requestId",
                section = SECTION_TODAY,
                icon = "✅",
                title = "已自动把原图分享给 $requesterName（《$albumTitle》）",
                emphasis = if (photoCount > 1) "$photoCount 张" else null,
                timeLabel = formatNow(),
                albumId = albumId,
            ),
        )
    }

    /** 原图请求事件 → 站内消息 */
    suspend fun appendOriginalRequestStatus(
        requestId: String,
        albumTitle: String,
        eventType: String,
        actorName: String = "好友",
        albumId: String? = null,
    ) {
        val who = actorName.ifBlank { "好友" }
        // Any event type not listed falls back to a generic download icon and title.
        val (icon, title) = when (eventType) {
            "original_request.available" -> "✅" to "《$albumTitle》原图已可下载"
            "original_request.unfulfillable" -> "⚠️" to "$who 的手机里已没有这张原图"
            "original_request.revoked" -> "↩️" to "$who 已撤回本次原图托管，可重新请求"
            "original_request.cancelled" -> "❌" to "$who 取消了原图请求"
            "original_request.expired" -> "⌛" to "《$albumTitle》原图请求已过期"
            "original_request.reminder" -> "⏰" to "《$albumTitle》原图请求待处理"
            else -> "⬇️" to "《$albumTitle》原图请求更新"
        }
        // The album title is used as emphasis only for the three events whose title names the
        // actor rather than the album.
        val emphasis = when (eventType) {
            "original_request.unfulfillable",
            "original_request.revoked",
            "original_request.cancelled" -> albumTitle
            else -> null
        }
        // The id includes the event type. Each distinct event for a request gets its own entry,
        // and a repeat of the same event replaces it. For example, "r9" with a reminder event
        // gives "original-status-r9-original_request.reminder".
        upsert(
            InAppMessage(
                id = "original-status-$requestId-$eventType",
                section = SECTION_TODAY,
                icon = icon,
                title = title,
                emphasis = emphasis,
                timeLabel = formatNow(),
                albumId = albumId,
            ),
        )
    }

    /**
     * Runs inside one DataStore edit, so the read-modify-write cannot interleave with other edits
     * to this store. No id check is made, so an id already present would appear twice.
     */
    private suspend fun insert(message: InAppMessage) {
        context.profileDataStore.edit { prefs ->
            val list = decodeCustom(prefs[customMessagesKey])
            // The newest entry goes first. take then cuts from the tail, dropping the oldest
            // entries once there are more than 20.
            val next = listOf(message) + list
            prefs[customMessagesKey] = encodeCustom(next.take(MAX_CUSTOM_MESSAGES))
        }
    }

    /**
     * A replaced entry keeps its list position and its id, so a message already marked read stays
     * read after being updated.
     */
    private suspend fun upsert(message: InAppMessage) {
        context.profileDataStore.edit { prefs ->
            val list = decodeCustom(prefs[customMessagesKey]).toMutableList()
            val idx = list.indexOfFirst { it.id == message.id }
            if (idx >= 0) {
                list[idx] = message
            } else {
                // A new id goes to the front. With 20 entries already stored, the last one is
                // dropped by take below.
                list.add(0, message)
            }
            prefs[customMessagesKey] = encodeCustom(list.take(MAX_CUSTOM_MESSAGES))
        }
    }

    /**
     * Holds only hour and minute in the default locale. The label is stored as text when the
     * message is written and is never recomputed, so it carries no date.
     */
    private fun formatNow(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    private fun decodeMessages(prefs: Preferences): List<InAppMessage> {
        val read = prefs[readIdsKey].orEmpty()
        val custom = decodeCustom(prefs[customMessagesKey])
        // isRead is derived fresh on every decode from the read-id set. It is not part of the
        // stored JSON.
        return custom.map { it.copy(isRead = it.id in read) }
    }

    private fun decodeCustom(raw: String?): List<InAppMessage> {
        // Nothing stored yet, or a blank value, yields an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        // A failure anywhere, such as malformed JSON or a missing required key, empties the whole
        // list, not just the bad entry. The next insert or upsert then writes back a list holding
        // only its new message.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        InAppMessage(
                            id = o.getString("id"),
                            section = o.getString("section"),
                            icon = o.getString("icon"),
                            title = o.getString("title"),
                            emphasis = o.optString("emphasis").takeIf { it.isNotBlank() },
                            timeLabel = o.getString("timeLabel"),
                            albumId = o.optString("albumId").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun encodeCustom(messages: List<InAppMessage>): String {
        val arr = JSONArray()
        messages.forEach { m ->
            arr.put(
                JSONObject().apply {
                    put("id", m.id)
                    put("section", m.section)
                    put("icon", m.icon)
                    put("title", m.title)
                    // Null optional fields are written as empty strings, and isRead is not
                    // written. decodeCustom relies on both of these.
                    put("emphasis", m.emphasis ?: "")
                    put("timeLabel", m.timeLabel)
                    put("albumId", m.albumId ?: "")
                },
            )
        }
        return arr.toString()
    }

    companion object {
        /**
         * This limit applies to the message list only. The read-id set has no cap.
         */
        private const val MAX_CUSTOM_MESSAGES = 20
        /**
         * Every message written by this class uses this section label.
         */
        private const val SECTION_TODAY = "今天"
    }
}
