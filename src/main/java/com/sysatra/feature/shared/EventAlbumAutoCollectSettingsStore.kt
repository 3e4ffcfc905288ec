/*
 * Stores each album's auto-collect settings as JSON in SharedPreferences. When an account is set,
 * entries are kept under account-scoped keys; otherwise they use an unscoped v1 key. Most
 * operations read through entry(). It decodes the current Entry shape, then falls back to the bare
 * settings shape or a hand-parsed legacy object. It also moves an unscoped value under the
 * account's key. save and saveEditor record local edits and may attach a pending-write token.
 * applyRemote writes a server date rule only if the stored entry still equals what the caller
 * captured. Every method that touches storage is synchronized, so each read-check-write sequence
 * runs as one unit.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.core.network.EventAlbumDateRule
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

@Singleton
class EventAlbumAutoCollectSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * pendingWrite is a random id set when a date rule must be synced. needsConfirmation marks
     * data recovered from an older format. legacyDraft keeps such unconfirmed settings after
     * remote values replace them.
     */
    @Serializable
    data class Entry(
        val settings: EventAlbumAutoCollectSettings,
        val pendingWrite: String? = null,
        val needsConfirmation: Boolean = false,
        val pendingIfMissing: Boolean = false,
        val legacyDraft: EventAlbumAutoCollectSettings? = null,
    )

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Unknown keys are skipped on decode, and defaults are always encoded, so stored JSON carries
     * every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** 当前登录账号；未知账号的本地条目不展示也不迁移。 */
    @Volatile
    private var userId: String? = null

    @Synchronized
    fun useAccount(id: String?) {
        // A blank id counts as no account, so later writes fall back to the unscoped v1 key.
        userId = id?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns false while no account is set.
     */
    fun isAccount(id: String): Boolean = userId == id

    private fun key(albumId: String) = "$KEY_PREFIX.$albumId"
    private fun scopedKey(id: String, albumId: String) = "eventAlbumAutoCollectSettings.v2.$id.$albumId"

    @Synchronized
    fun entry(albumId: String, account: String? = userId): Entry? {
        if (albumId.isBlank()) return null
        // An explicit account other than the current one sees nothing.
        if (account != null && account != userId) return null
        account?.let { id ->
            val scoped = prefs.getString(scopedKey(id, albumId), null)
            // A scoped value that fails to decode yields null and does not fall back to the v1
            // key.
            if (scoped != null) return runCatching { json.decodeFromString<Entry>(scoped) }.getOrNull()
        }
        val raw = prefs.getString(key(albumId), null) ?: return null
        // If the Entry decode fails, the bare settings shape and then the legacy parser are tried.
        // Either result is wrapped with needsConfirmation = true.
        val stored = runCatching { json.decodeFromString<Entry>(raw) }.getOrElse {
            val v1 = runCatching { json.decodeFromString<EventAlbumAutoCollectSettings>(raw) }.getOrNull()
                ?: decodeLegacy(raw)
            v1?.let { Entry(settings = it, needsConfirmation = true) }
        } ?: return null
        // Copying under the scoped key and removing the v1 key happen in one commit, so later
        // reads hit the scoped key. With no account, the v1 value stays where it is.
        if (account != null) {
            prefs.edit()
                .putString(scopedKey(account, albumId), json.encodeToString(stored))
                .remove(key(albumId))
                .commit()
        }
        return stored
    }

    fun load(albumId: String): EventAlbumAutoCollectSettings? = entry(albumId)?.settings

    @Synchronized
    fun save(
        settings: EventAlbumAutoCollectSettings,
        albumId: String,
        syncDateRule: Boolean = false,
        discardPending: Boolean = false,
        ifMissing: Boolean = false,
        discardLegacyDraft: Boolean = false,
    ) {
        if (albumId.isBlank()) return
        val account = userId
        // Reading first also migrates any v1 value before it is overwritten.
        val previous = entry(albumId, account)
        // discardPending wins over syncDateRule. Otherwise an existing token survives plain saves.
        val pending = when {
            discardPending -> null
            syncDateRule -> UUID.randomUUID().toString()
            else -> previous?.pendingWrite
        }
        val stored = Entry(
            settings = settings,
            pendingWrite = pending,
            needsConfirmation = if (syncDateRule) false else previous?.needsConfirmation == true,
            pendingIfMissing = if (syncDateRule) ifMissing else previous?.pendingIfMissing == true,
            legacyDraft = when {
                discardLegacyDraft -> null
                previous != null -> previous.legacyDraft
                else -> null
            },
        )
        account?.let { write(it, albumId, stored) } ?: prefs.edit()
            .putString(key(albumId), json.encodeToString(stored))
            .commit()
    }

    data class EditorSave(
        val settings: EventAlbumAutoCollectSettings,
        val syncDateRule: Boolean,
    )

    @Synchronized
    fun saveEditor(
        albumId: String,
        settings: EventAlbumAutoCollectSettings,
        opened: EventAlbumAutoCollectSettings?,
        isEventAlbum: Boolean,
    ): EditorSave {
        val previous = entry(albumId)
        /**
         * A null opened snapshot counts both fields as edited.
         */
        val enabledEdited = opened == null || settings.isEnabled != opened.isEnabled
        val windowEdited = opened == null ||
            settings.windowStartEpochMs != opened.windowStartEpochMs ||
            settings.windowEndEpochMs != opened.windowEndEpochMs
        /**
         * Unedited fields fall back to confirmed stored values. For example, if opened and
         * settings both say enabled but the confirmed entry says disabled, merged stays disabled.
         */
        val confirmedRemote = previous?.takeIf { !it.needsConfirmation }?.settings
        val merged = settings.copy(
            isEnabled = if (enabledEdited) settings.isEnabled else confirmedRemote?.isEnabled ?: settings.isEnabled,
            windowStartEpochMs = if (!windowEdited && confirmedRemote != null) confirmedRemote.windowStartEpochMs else settings.windowStartEpochMs,
            windowEndEpochMs = if (!windowEdited && confirmedRemote != null) confirmedRemote.windowEndEpochMs else settings.windowEndEpochMs,
        )
        /**
         * Only event albums sync, and only after an edit or while the entry is still unconfirmed.
         */
        val syncDateRule = isEventAlbum && (
            enabledEdited || windowEdited || previous?.needsConfirmation == true
            )
        save(
            settings = merged,
            albumId = albumId,
            syncDateRule = syncDateRule,
            ifMissing = previous?.needsConfirmation == true && !enabledEdited && !windowEdited,
            discardLegacyDraft = true,
        )
        return EditorSave(merged, syncDateRule)
    }

    private fun write(account: String, albumId: String, value: Entry) {
        prefs.edit()
            .putString(scopedKey(account, albumId), json.encodeToString(value))
            .commit()
    }

    @Synchronized
    fun applyRemote(account: String, remote: EventAlbumDateRule, expected: Entry?): Boolean {
        // Data-class equality against expected acts as a compare-and-set. Any change since the
        // caller's read returns false and writes nothing.
        if (userId != account || entry(remote.albumId, account) != expected) return false
        val start = remote.windowStartMs
        val end = remote.windowEndMs
        // Rejects half-open windows and inverted ones, such as start 200 with end 100.
        if ((start == null) != (end == null) || (start != null && end != null && start > end)) return false
        val confirmedSettings = expected?.takeUnless { it.needsConfirmation }?.settings
        // Unconfirmed local settings are not used as the base. A disabled default stands in.
        val base = confirmedSettings ?: EventAlbumAutoCollectSettings(isEnabled = false)
        // 无时间范围且无人物时不启用收集。
        val accepted = base.copy(
            isEnabled = remote.isEnabled && (start != null || base.personNames.isNotEmpty()),
            windowStartEpochMs = start,
            windowEndEpochMs = end,
        )
        // pendingWrite, needsConfirmation and pendingIfMissing return to their defaults, so the
        // written entry counts as confirmed.
        write(account, remote.albumId, Entry(
            settings = accepted,
            legacyDraft = expected?.let {
                if (it.needsConfirmation) it.settings else it.legacyDraft
            },
        ))
        // Also true when expected is null, since accepted never equals null.
        return accepted != expected?.settings
    }

    @Synchronized
    fun clear(albumId: String) {
        if (albumId.isBlank()) return
        // Called for its migration side effect, so that any v1 value is moved and then removed by
        // the line below.
        entry(albumId)
        val account = userId
        prefs.edit().remove(account?.let { scopedKey(it, albumId) } ?: key(albumId)).commit()
    }

    @Synchronized
    fun remap(fromOldAlbumId: String, toNewAlbumId: String) {
        // Without this check, clear would delete the entry just written.
        if (fromOldAlbumId == toNewAlbumId) return
        val previous = entry(fromOldAlbumId) ?: return
        val account = userId
        account?.let { write(it, toNewAlbumId, previous) }
            ?: prefs.edit().putString(key(toNewAlbumId), json.encodeToString(previous)).commit()
        clear(fromOldAlbumId)
    }

    @Synchronized
    fun allAlbumIds(): List<String> {
        val account = userId
        // Lists only the current scope, so unmigrated v1 keys are hidden while an account is set.
        val prefix = account?.let { "eventAlbumAutoCollectSettings.v2.$it." } ?: "$KEY_PREFIX."
        return prefs.all.keys
            .mapNotNull { full -> if (full.startsWith(prefix)) full.removePrefix(prefix).takeIf { it.isNotBlank() } else null }
    }

    /**
     * Missing booleans take per-field defaults, and a window bound is null when absent or JSON
     * null. Any parse error returns null.
     */
    private fun decodeLegacy(raw: String): EventAlbumAutoCollectSettings? = runCatching {
        val obj = JSONObject(raw)
        EventAlbumAutoCollectSettings(
            isEnabled = obj.optBoolean("isEnabled", true),
            windowStartEpochMs = if (obj.has("windowStartEpochMs") && !obj.isNull("windowStartEpochMs")) obj.optLong("windowStartEpochMs") else null,
            windowEndEpochMs = if (obj.has("windowEndEpochMs") && !obj.isNull("windowEndEpochMs")) obj.optLong("windowEndEpochMs") else null,
            includeScreenshots = obj.optBoolean("includeScreenshots", false),
            skipOnlyMe = obj.optBoolean("skipOnlyMe", false),
            includePersonActivityPhotos = obj.optBoolean("includePersonActivityPhotos", false),
            wifiOnly = obj.optBoolean("wifiOnly", true),
            previewBeforeCollect = obj.optBoolean("previewBeforeCollect", true),
        )
    }.getOrNull()

    companion object {
        private const val PREFS_NAME = "sysatra_event_album_auto_collect"
        private const val KEY_PREFIX = "eventAlbumAutoCollectSettings.v1"
    }
}
