package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.sysatra.core.model.FaceBBoxDto
import com.sysatra.core.model.PersonDto
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 另一位家庭成员分享的人的本地目录。
 *
 * - **仅本机**：保存在 DataStore。
 * - [refreshFromServer] 拉取服务端人物列表写入本目录；[rememberAvatars] 缓存头像。
 * - 备注名 → [setLocalAlias]，仅覆盖本机显示。
 * - 支持主动删除（[dismiss]）：记下其 ID 并在本地隐藏（[allDismissedPersonIds]）；
 *   每轮同步后按仍在服务端返回集合中的 ID 修剪这些记录。撤销隐藏为 [undismiss]。
 */
@Singleton
class FamilySharedPersonCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: SysaTraRepository,
) {
    /**
     * ignoreUnknownKeys lets stored JSON that has fields the entry class lacks still decode.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    private fun key(familyId: String): Preferences.Key<String> =
        PreferencesKeys.stringKey("people_$familyId")

    /** 该家庭下本地保存的所有分享人条目（含已主动删除的）。 */
    suspend fun loadAll(familyId: String): List<FamilySharedPersonEntry> {
        if (familyId.isBlank()) return emptyList()
        // A corrupt or undecodable value yields an empty list instead of throwing, and the next
        // save overwrites it.
        val raw = context.familySharedPeopleStore.data.first()[key(familyId)] ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(FamilySharedPersonEntry.serializer()),
                raw,
            )
        }.getOrDefault(emptyList())
    }

    /** 该家庭下可显示的分享人条目（去掉主动删除的）。 */
    suspend fun load(familyId: String): List<FamilySharedPersonEntry> {
        return hidingDismissedFamilyShared(loadAll(familyId), dismissedPersonIds(familyId))
    }

    /**
     * 向服务端拉取人物列表并写入本地缓存。失败时退化为仅本地缓存。
     */
    suspend fun refreshFromServer(familyId: String): FamilySharedRefreshResult {
        if (familyId.isBlank()) return FamilySharedRefreshResult(emptyList())
        val remote = runCatching { repository.listPeople() }
            .getOrElse { return FamilySharedRefreshResult(load(familyId)) }
        val entries = ingest(remote, familyId)
        return FamilySharedRefreshResult(entries, remote)
    }

    /**
     * 用服务端人物列表更新本地缓存，按仍存在的人物 ID 修剪主动删除记录，
     * 返回去掉主动删除项后的条目。
     */
    suspend fun ingest(
        people: List<PersonDto>,
        familyId: String,
    ): List<FamilySharedPersonEntry> {
        val existing = loadAll(familyId)
        val merged = ingestFamilySharedPeople(existing, people)
        save(familyId, merged)
        // Pruning uses the IDs of the merged list that was just saved, so it must run after save.
        val liveIds = merged.map { it.personId }.toSet()
        pruneDismissed(familyId, liveIds)
        // Dismissed IDs are read again after pruning, so the filter only sees IDs that survived
        // pruning.
        return hidingDismissedFamilyShared(merged, dismissedPersonIds(familyId))
    }

    /**
     * 把头像信息写入本地缓存的条目；无变化时不写入。
     */
    suspend fun rememberAvatars(
        from: List<FamilySharedAvatarChip>,
        familyId: String,
    ): Unit {
        if (familyId.isBlank()) return
        val current = loadAll(familyId)
        val updated = rememberFamilySharedAvatars(current, from) { entry ->
            val url = entry.avatarShareImageUrl?.takeIf { it.isNotBlank() } ?: return@rememberFamilySharedAvatars null
            val key = entry.avatarCacheKey?.takeIf { it.isNotBlank() } ?: return@rememberFamilySharedAvatars null
            val bbox = entry.avatarBBox?.takeIf { it.isUsable }
                ?: FaceBBoxDto()
            FamilySharedRemoteAvatar(
                url,
                entry.avatarShareCrypto,
                bbox.x,
                bbox.y,
                bbox.w,
                bbox.h,
                key,
            )
        }
        // Skipping an identical write means DataStore observers are not notified when nothing
        // changed.
        if (updated == current) return
        save(familyId, updated)
    }

    /** 写入或清空「备注名」（仅本机显示，不调服务端）。空字符串/null 清除该条目备注。 */
    suspend fun setLocalAlias(
        familyId: String,
        personId: String,
        alias: String?,
    ) {
        // Trimming first means an alias of only whitespace clears the alias, just as null or ""
        // does.
        val trimmed = alias?.trim().orEmpty()
        val updated = loadAll(familyId).map { entry ->
            if (entry.personId != personId) entry
            else entry.copy(localAlias = trimmed.takeIf { it.isNotEmpty() })
        }
        save(familyId, updated)
    }

    /**
     * 返回以 person_id 为键的本地备注（去除首尾空白后非空的）。
     */
    suspend fun localAliasByPersonId(familyId: String): Map<String, String> {
        if (familyId.isBlank()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        loadAll(familyId).forEach { entry ->
            val list = entry.localAlias?.trim().orEmpty()
            if (list.isNotEmpty()) out[entry.personId] = list
        }
        return out
    }

    /**
     * One key holds every family's dismissed IDs as a JSON map from familyId to an ID list.
     */
    private fun dismissedKey(): Preferences.Key<String> =
        PreferencesKeys.stringKey("dismissed_by_family")

    /**
     * 主动删除：记下该分享人 ID，使其在 [load] 结果中隐藏。
     */
    suspend fun dismiss(
        familyId: String,
        personId: String,
    ) {
        // Blank IDs are ignored, so the stored map never gets a blank family or person key.
        if (familyId.isBlank() || personId.isBlank()) return
        val map = dismissedByFamily().toMutableMap()
        val cur = (map[familyId] ?: emptySet()).toMutableSet()
        cur.add(personId)
        map[familyId] = cur
        saveDismissed(map)
    }

    /** 撤销「主动删除」抑制，重新允许对方人物出现在共享列表里。 */
    suspend fun undismiss(
        familyId: String,
        personId: String,
    ) {
        if (familyId.isBlank() || personId.isBlank()) return
        val map = dismissedByFamily().toMutableMap()
        val cur = (map[familyId] ?: emptySet()).toMutableSet()
        cur.remove(personId)
        // Empty sets are dropped, so the stored map only holds families that have at least one
        // dismissed ID.
        if (cur.isEmpty()) map.remove(familyId) else map[familyId] = cur
        saveDismissed(map)
    }

    /** 本地条目中被主动删除而隐藏的项。 */
    suspend fun dismissedStillShared(familyId: String): List<FamilySharedPersonEntry> {
        return showingDismissedFamilyShared(loadAll(familyId), dismissedPersonIds(familyId))
    }

    suspend fun dismissedPersonIds(familyId: String): Set<String> {
        if (familyId.isBlank()) return emptySet()
        return dismissedByFamily()[familyId] ?: emptySet()
    }

    /**
     * This is the union across all families, so an ID dismissed in any family is included.
     */
    suspend fun allDismissedPersonIds(): Set<String> =
        dismissedByFamily().values.flatten().toSet()

    private suspend fun pruneDismissed(
        familyId: String,
        liveIds: Set<String>,
    ) {
        if (familyId.isBlank()) return
        val map = dismissedByFamily().toMutableMap()
        val cur = pruningDismissedIds(map[familyId] ?: emptySet(), liveIds)
        if (cur.isEmpty()) map.remove(familyId) else map[familyId] = cur
        saveDismissed(map)
    }

    private suspend fun dismissedByFamily(): Map<String, Set<String>> {
        val raw = context.familySharedPeopleStore.data.first()[dismissedKey()] ?: return emptyMap()
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), ListSerializer(String.serializer())),
                raw,
            )
        }.getOrDefault(emptyMap())
            .mapValues { it.value.toSet() }
    }

    private suspend fun saveDismissed(map: Map<String, Set<String>>) {
        context.familySharedPeopleStore.edit { prefs ->
            if (map.isEmpty()) {
                prefs.remove(dismissedKey())
            } else {
                prefs[dismissedKey()] = json.encodeToString(
                    MapSerializer(String.serializer(), ListSerializer(String.serializer())),
                    map.mapValues { e -> e.value.sorted() },
                )
            }
        }
    }

    private suspend fun save(
        familyId: String,
        entries: List<FamilySharedPersonEntry>,
    ) {
        context.familySharedPeopleStore.edit { prefs ->
            if (entries.isEmpty()) {
                prefs.remove(key(familyId))
            } else {
                prefs[key(familyId)] = json.encodeToString(
                    ListSerializer(FamilySharedPersonEntry.serializer()),
                    entries,
                )
            }
        }
    }
}
