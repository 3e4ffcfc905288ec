/*
 * Keeps the home-screen widget's feed state as JSON files in one app-private directory. That state
 * covers per-album manifests, an album index, the rolling album id, the album each placed widget
 * uses, pager positions, a reaction log, a reaction outbox and an API session. Every write goes
 * through atomicWrite, which writes a ".tmp" sibling and renames it over the target. Every read
 * treats a missing or undecodable file as absent or as an empty default. Blank ids and the
 * sentinel "sysatra-rolling-album" are mapped by resolveAlbumId to the live rolling id, which
 * rollingAlbumId caches in memory after its first lookup.
 */
package com.sysatra.core.widgetfeed

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// 小组件 Feed 本地存储：所有状态以 JSON 文件保存在 files/widget 下。
@Singleton
class WidgetFeedStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val root = File(context.filesDir, "widget")
    /**
     * ignoreUnknownKeys lets files carrying extra fields still decode, and encodeDefaults makes
     * every write include fields left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // 滚动 album id 的内存缓存（文件中另存一份）。
    @Volatile
    private var memoryRollingId: String? = null

    /**
     * Every path in this class is built on this call, so the directory is created on demand and
     * callers never have to create it first.
     */
    fun containerDir(): File {
        if (!root.exists()) root.mkdirs()
        return root
    }

    // ---- manifest ----

    fun manifestFile(albumId: String): File =
        File(containerDir(), "widget_manifest_$albumId.json")

    /**
     * The file name comes only from manifest.albumId, so writing a manifest replaces any earlier
     * manifest for the same album.
     */
    fun writeManifest(manifest: WidgetFeedManifest) {
        atomicWrite(manifestFile(manifest.albumId), json.encodeToString(manifest).encodeToByteArray())
    }

    // 严格读取：不可读的 manifest 返回 null。
    fun readManifest(albumId: String): WidgetFeedManifest? {
        val m = peekManifest(albumId) ?: return null
        return if (m.isReadable) m else null
    }

    // 宽容读：不论可读与否都返回（文件缺失或解析失败时为 null）。
    fun peekManifest(albumId: String): WidgetFeedManifest? {
        val f = manifestFile(albumId)
        if (!f.exists()) return null
        // runCatching catches both read and decode failures, so a corrupt manifest looks the same
        // as a missing one.
        return runCatching { json.decodeFromString<WidgetFeedManifest>(f.readText()) }.getOrNull()
    }

    fun removeManifest(albumId: String) {
        manifestFile(albumId).delete()
    }

    // ---- album index ----

    fun writeAlbumIndex(index: WidgetAlbumIndex) {
        atomicWrite(File(containerDir(), "widget_album_index.json"), json.encodeToString(index).encodeToByteArray())
    }

    /**
     * Returns the index with the feed entry first and the stored entries after it, each id kept
     * only once; the result is never empty.
     */
    fun readAlbumIndex(liveRollingAlbumId: String): WidgetAlbumIndex {
        val feed = defaultFeedEntry(liveRollingAlbumId)
        val f = File(containerDir(), "widget_album_index.json")
        val decoded = if (f.exists()) {
            runCatching { json.decodeFromString<WidgetAlbumIndex>(f.readText()) }.getOrNull()
        } else null
        // A missing, corrupt or empty index yields just the feed entry, so callers always get at
        // least one album.
        if (decoded == null || decoded.albums.isEmpty()) {
            return WidgetAlbumIndex(albums = listOf(feed))
        }
        // The feed entry always comes first. Its id is pre-seeded, so any stored entry that
        // resolves to it is dropped. Example: live "abc" and stored ["", "x",
        // "sysatra-rolling-album", "x"] give [feed(abc), x].
        val seen = mutableSetOf(feed.albumId)
        val ordered = mutableListOf(feed)
        for (a in decoded.albums) {
            val id = resolveAlbumId(a.albumId, feed.albumId)
            // seen.add is false for an id already present, so a later duplicate is dropped and the
            // first occurrence keeps its position.
            if (seen.add(id)) ordered += if (id == a.albumId) a else a.copy(albumId = id)
        }
        return WidgetAlbumIndex(albums = ordered)
    }

    // ---- album id ----

    fun rollingAlbumId(): String {
        // A blank cached value is ignored, so the disk lookup runs again in that case.
        memoryRollingId?.takeIf { it.isNotBlank() }?.let { return it }
        val f = File(containerDir(), "widget_rolling_album_id.json")
        val fromDisk = if (f.exists()) {
            runCatching { json.decodeFromString<RollingIdEnvelope>(f.readText()).id }.getOrNull()
        } else null
        // A missing, corrupt or blank file falls back to the sentinel, and that fallback is cached
        // too, so later calls return it without reading the file.
        val resolved = fromDisk?.takeIf { it.isNotBlank() } ?: "sysatra-rolling-album"
        memoryRollingId = resolved
        return resolved
    }

    /**
     * Blank ids are ignored, so neither the cache nor the file ever holds a blank id; the cache is
     * updated before the file is written.
     */
    fun setRollingAlbumId(id: String) {
        if (id.isBlank()) return
        memoryRollingId = id
        atomicWrite(
            File(containerDir(), "widget_rolling_album_id.json"),
            json.encodeToString(RollingIdEnvelope(id)).encodeToByteArray(),
        )
    }

    // 空白或哨兵 id 一律换成当前活动 id。
    fun resolveAlbumId(configured: String, liveRollingAlbumId: String = rollingAlbumId()): String {
        // Examples: ("", "abc") gives "abc", ("sysatra-rolling-album", "") gives the sentinel
        // itself, and ("x", "abc") gives "x"; the default argument reads rollingAlbumId on each
        // call.
        val live = liveRollingAlbumId.ifBlank { "sysatra-rolling-album" }
        return if (configured.isBlank() || configured == "sysatra-rolling-album") live else configured
    }

    // 每个小组件实例放置时自己的相册（appWidgetId → albumId）。
    fun placedAlbumId(appWidgetId: Int): String? {
        // 0 is AppWidgetManager.INVALID_APPWIDGET_ID, so it is never looked up or stored.
        if (appWidgetId == 0) return null
        // Keys are decimal strings because JSON object keys are strings; a blank stored value
        // reads as null.
        return readPlacedConfig().byAppWidgetId[appWidgetId.toString()]?.takeIf { it.isNotBlank() }
    }

    fun setPlacedAlbumId(appWidgetId: Int, albumId: String) {
        if (appWidgetId == 0) return
        // The trimmed value is the one stored, and a value that is only whitespace is ignored.
        val trimmed = albumId.trim()
        if (trimmed.isEmpty()) return
        val cfg = readPlacedConfig()
        val next = cfg.byAppWidgetId.toMutableMap()
        next[appWidgetId.toString()] = trimmed
        writePlacedConfig(WidgetPlacedConfig(next))
    }

    fun removePlacedAlbumIds(appWidgetIds: IntArray) {
        if (appWidgetIds.isEmpty()) return
        val cfg = readPlacedConfig()
        val next = cfg.byAppWidgetId.toMutableMap()
        var changed = false
        for (id in appWidgetIds) {
            // The file is rewritten only when at least one of the given ids was actually stored.
            if (next.remove(id.toString()) != null) changed = true
        }
        if (changed) writePlacedConfig(WidgetPlacedConfig(next))
    }

    // 全部放置实例引用到的 album。已解析，占位项映射到当前活动 id。
    fun placedAlbumIds(): List<String> =
        readPlacedConfig().byAppWidgetId.values.map { resolveAlbumId(it) }.filter { it.isNotBlank() }

    // ---- 每相册翻页状态：按 (album, top_fp) 校验，指纹变重置 0 ----

    fun currentPageIndex(albumId: String, currentTop: String?, count: Int): Int {
        // An empty list or a missing top fingerprint returns 0 without reading or writing the
        // pager file.
        if (count <= 0 || currentTop.isNullOrBlank()) return 0
        val state = readPagerState()
        val existing = state.byAlbum[albumId]
        if (existing != null && existing.topFingerprint == currentTop) {
            // The clamp covers a list that has shrunk, for example a stored index of 7 with count
            // 5 returns 4; the stored value is not rewritten here.
            return existing.index.coerceIn(0, count - 1)
        }
        // state 缺失/不匹配 → 重置 0。
        writePagerState(state.copy(byAlbum = state.byAlbum + (albumId to WidgetPagerEntry(0, currentTop))))
        return 0
    }

    // 应用一次翻页，返回新序号。
    fun applyPageDelta(albumId: String, delta: Int, currentTop: String?, count: Int): Int {
        if (count <= 0 || currentTop.isNullOrBlank()) return 0
        val state = readPagerState()
        val existing = state.byAlbum[albumId]
        val base = if (existing != null && existing.topFingerprint == currentTop) {
            existing.index.coerceIn(0, count - 1)
        } else 0
        // Example: base 2 with delta +3 and count 4 clamps to 3, and delta -5 clamps to 0.
        val next = (base + delta).coerceIn(0, count - 1)
        // The write is skipped when the fingerprint already matches and the clamped index did not
        // move, for example when "next" is pressed on the last page.
        if (next != base || existing?.topFingerprint != currentTop) {
            writePagerState(state.copy(byAlbum = state.byAlbum + (albumId to WidgetPagerEntry(next, currentTop))))
        }
        return next
    }

    private fun pagerStateFile() = File(containerDir(), "widget_pager.json")

    /**
     * A missing or corrupt file gives an empty state, and the next write then replaces the corrupt
     * file.
     */
    private fun readPagerState(): WidgetPagerState {
        val f = pagerStateFile()
        if (!f.exists()) return WidgetPagerState()
        return runCatching { json.decodeFromString<WidgetPagerState>(f.readText()) }.getOrNull()
            ?: WidgetPagerState()
    }

    private fun writePagerState(state: WidgetPagerState) {
        atomicWrite(pagerStateFile(), json.encodeToString(state).encodeToByteArray())
    }

    private fun placedConfigFile() = File(containerDir(), "widget_placed.json")

    /**
     * Same fallback as readPagerState, so a corrupt file reads as "no widgets placed".
     */
    private fun readPlacedConfig(): WidgetPlacedConfig {
        val f = placedConfigFile()
        if (!f.exists()) return WidgetPlacedConfig()
        return runCatching { json.decodeFromString<WidgetPlacedConfig>(f.readText()) }.getOrNull()
            ?: WidgetPlacedConfig()
    }

    private fun writePlacedConfig(config: WidgetPlacedConfig) {
        atomicWrite(placedConfigFile(), json.encodeToString(config).encodeToByteArray())
    }

    fun thumbnailDir(): File {
        val d = File(containerDir(), "widget_thumbs")
        if (!d.exists()) d.mkdirs()
        return d
    }

    // 缩略图文件名取 relativePath 的最后一段；空名或含 ".." 的名字返回 null。
    fun thumbnailFile(relativePath: String): File? {
        // Example: "a/b/c.jpg" gives "c.jpg", while "a/b/" gives an empty name and so null.
        val name = relativePath.substringAfterLast('/').trim()
        if (name.isEmpty() || name.contains("..")) return null
        return File(thumbnailDir(), name)
    }

    // 删 manifest、缩略图、头像、反应 outbox，以及索引/放置/反应日志/翻页/会话等状态文件；保留滚动 album id。
    fun wipePublishedFeedData() {
        val dir = containerDir()
        dir.listFiles()?.forEach { child ->
            if (!child.isFile) return@forEach
            val n = child.name
            // Only top-level manifest files match; the subdirectories are cleared by the calls
            // below.
            if (n.startsWith("widget_manifest_") && n.endsWith(".json")) child.delete()
        }
        // The directories themselves are kept; only their direct children are deleted, and
        // File.delete does not remove a non-empty subdirectory.
        wipeDirectoryContents(File(dir, "widget_thumbs"))
        wipeDirectoryContents(File(dir, "widget_avatars"))
        wipeDirectoryContents(File(dir, "widget_reactions"))
        listOf(
            "widget_album_index.json",
            "widget_placed.json",
            "widget_reaction_log.json",
            "widget_pager.json",
            "widget_api_session.json",
            "widget_suspense.json",
            "widget_revealed.json",
        ).forEach { File(dir, it).delete() }
    }

    /**
     * A blank live id falls back to rollingAlbumId, which never returns blank, so the feed entry
     * always has a usable id.
     */
    fun defaultFeedEntry(liveRollingAlbumId: String): WidgetAlbumIndexEntry =
        WidgetAlbumIndexEntry(
            albumId = liveRollingAlbumId.ifBlank { rollingAlbumId() },
            name = "滚动相册",
            kind = WidgetAlbumKind.Feed,
        )

    private fun wipeDirectoryContents(dir: File) {
        if (!dir.isDirectory) return
        dir.listFiles()?.forEach { it.delete() }
    }

    // ---- 我的反应 log ----

    fun readReactionLog(): WidgetReactionLog {
        val f = File(containerDir(), "widget_reaction_log.json")
        if (!f.exists()) return WidgetReactionLog()
        return runCatching { json.decodeFromString<WidgetReactionLog>(f.readText()) }.getOrNull()
            ?: WidgetReactionLog()
    }

    fun writeReactionLog(log: WidgetReactionLog) {
        atomicWrite(File(containerDir(), "widget_reaction_log.json"), json.encodeToString(log).encodeToByteArray())
    }

    // 该张照片记录的反应（无 → null）。
    fun latestReactions(albumId: String, photoId: String): List<WidgetReaction>? {
        // Uses the same key helper as the reaction log, so lookups line up with the entries the
        // mutator writes.
        val key = WidgetReactionLog.photoKey(albumId, photoId)
        val reactions = readReactionLog().byPhotoKey[key]
        // An empty list is reported as null, the same as no entry.
        return if (reactions.isNullOrEmpty()) null else reactions
    }

    // 是否已有同 presetCode 且同 name 的反应。
    fun ownReactionExists(albumId: String, photoId: String, presetCode: String, name: String?): Boolean {
        val key = WidgetReactionLog.photoKey(albumId, photoId)
        // The name is compared with ==, so a null name matches only entries whose name is also
        // null.
        return readReactionLog().byPhotoKey[key].orEmpty()
            .any { it.presetCode == presetCode && it.name == name }
    }

    // 乐观落盘：复用 [WidgetReactionLogMutator] 的规则。
    fun optimisticAppendReaction(
        albumId: String,
        photoId: String,
        presetCode: String,
        name: String?,
        timestamp: Double,
    ) {
        // Reads the whole log, applies the one record and writes the whole log back, so the change
        // is visible to readers before any server call.
        writeReactionLog(
            WidgetReactionLogMutator.applyRecord(
                readReactionLog(),
                WidgetReactionRecord(albumId, photoId, presetCode, timestamp, remove = false),
                name,
            ),
        )
    }

    /**
     * The removal record is stamped with the current time, whereas an append uses the timestamp
     * the caller passes in.
     */
    fun optimisticRemoveReaction(albumId: String, photoId: String, presetCode: String, name: String?) {
        writeReactionLog(
            WidgetReactionLogMutator.applyRecord(
                readReactionLog(),
                WidgetReactionRecord(albumId, photoId, presetCode, WidgetReactionTime.nowEpochSeconds(), remove = true),
                name,
            ),
        )
    }

    // 反应 outbox：每条 record 一个文件，原子写（.tmp→rename）。
    fun appendReactionToOutbox(record: WidgetReactionRecord) {
        val dir = File(containerDir(), "widget_reactions")
        if (!dir.exists()) dir.mkdirs()
        // A random UUID name gives each record its own file, so appends never overwrite one
        // another.
        val target = File(dir, "${UUID.randomUUID()}.json")
        atomicWrite(target, json.encodeToString(record).encodeToByteArray())
    }

    // 取走所有 record，读完即删（解析失败的文件也删）。
    fun drainReactionOutbox(): List<WidgetReactionRecord> {
        val dir = File(containerDir(), "widget_reactions")
        if (!dir.isDirectory) return emptyList()
        val out = ArrayList<WidgetReactionRecord>()
        dir.listFiles()?.forEach { file ->
            if (!file.isFile || !file.name.endsWith(".json")) return@forEach
            // A file that fails to read or decode adds nothing to the result but is still deleted
            // on the next line; listFiles gives no order guarantee, so the returned records are
            // unordered.
            runCatching { out += json.decodeFromString<WidgetReactionRecord>(file.readText()) }
            file.delete()
        }
        return out
    }

    // ---- 会话 ----

    // 全量覆盖 widget_api_session.json；token 为空则删除。
    fun setApiSession(token: String?, baseURL: String, displayName: String?) {
        val session = File(containerDir(), "widget_api_session.json")
        // A null or blank token signs the widget out by removing the session file entirely.
        if (token.isNullOrBlank()) {
            session.delete()
            return
        }
        val snapshot = WidgetApiSession(token = token, baseURL = baseURL, displayName = displayName)
        atomicWrite(session, json.encodeToString(snapshot).encodeToByteArray())
    }

    fun apiSession(): WidgetApiSession? {
        val f = File(containerDir(), "widget_api_session.json")
        if (!f.exists()) return null
        val session = runCatching { json.decodeFromString<WidgetApiSession>(f.readText()) }.getOrNull()
            ?: return null
        // A session whose token or baseURL is blank is reported as null, but its file is left in
        // place.
        return session.takeIf { it.token.isNotBlank() && it.baseURL.isNotBlank() }
    }

    // 原子写：先写 .tmp 再 rename，防止读到半写文件。
    private fun atomicWrite(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the target is deleted and the rename is retried once; between those
        // two steps the target is missing, so a reader at that moment gets the missing-file
        // default.
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
    }
}
