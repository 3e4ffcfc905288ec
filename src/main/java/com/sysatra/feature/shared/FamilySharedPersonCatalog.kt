/*
 * Keeps a device-local catalog of people that another family member shared, per family, as JSON
 * strings in a Preferences DataStore, together with one map of dismissed person ids per family. A
 * refresh fetches the server people list and merges it into the stored entries through
 * ingestFamilySharedPeople. It then saves the result and prunes dismissed ids to the people still
 * shared, and returns the entries minus dismissed ones. Two mutexes separately serialise
 * read-modify-write of entry lists and of the dismissed map, though plain reads take no lock. The
 * top-level pure functions merge, order and filter entries, and use accessor lambdas to filter
 * chips and overlay aliases on any option type.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.sysatra.core.model.FaceBBoxDto
import com.sysatra.core.model.PersonDto
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore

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
     * Extra fields in stored JSON are ignored instead of making decoding fail, which would
     * otherwise empty the catalog through the fallback in loadAll.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Held around every load-modify-save of an entry list (ingest, rememberAvatars,
     * setLocalAlias), so concurrent writers cannot overwrite each other's changes with a stale
     * copy.
     */
    private val entriesLock = Mutex()

    /**
     * A separate mutex for the dismissed map, so dismiss and undismiss never wait on entry writes;
     * both still write into the same DataStore file.
     */
    private val dismissedLock = Mutex()

    /**
     * One preferences key per family; for example, family "f1" is stored under "people_f1".
     */
    private fun key(familyId: String): Preferences.Key<String> =
        stringPreferencesKey("people_$familyId")

    /** 该家庭下本地保存的所有分享人条目（含已主动删除的）。 */
    suspend fun loadAll(familyId: String): List<FamilySharedPersonEntry> {
        if (familyId.isBlank()) return emptyList()
        // first() takes a single snapshot of the store; a missing key means nothing has been saved
        // for this family.
        val raw = context.familySharedPeopleStore.data.first()[key(familyId)] ?: return emptyList()
        // Malformed JSON yields an empty list instead of throwing; the next save for this family
        // replaces the whole stored string.
        return runCatching {
            json.decodeFromString(
                ListSerializer(FamilySharedPersonEntry.serializer()),
                raw,
            )
        }.getOrDefault(emptyList())
    }

    /** 该家庭下可显示的分享人条目（去掉主动删除的）。 */
    suspend fun load(familyId: String): List<FamilySharedPersonEntry> {
        // Entries and dismissed ids are read as two separate snapshots without taking either lock.
        return hidingDismissedFamilyShared(loadAll(familyId), dismissedPersonIds(familyId))
    }

    /**
     * 向服务端拉取人物列表并写入本地缓存。失败时退化为仅本地缓存。
     */
    suspend fun refreshFromServer(familyId: String): FamilySharedRefreshResult {
        // A blank family id never reaches the server.
        if (familyId.isBlank()) return FamilySharedRefreshResult(emptyList())
        // If listPeople throws, the result falls back to the cached visible entries and is built
        // without the remote list.
        val remote = runCatching { repository.listPeople() }
            .getOrElse { return FamilySharedRefreshResult(load(familyId)) }
        // ingest persists the merge and returns the visible entries; the raw server list is also
        // passed on in the result.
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
        // Load, merge and save run inside one lock, so no other entry writer can save between this
        // read and this write.
        val merged = entriesLock.withLock {
            val existing = loadAll(familyId)
            val merged = ingestFamilySharedPeople(existing, people)
            save(familyId, merged)
            merged
        }
        // After the merge only people who are currently shared and not owned by this user remain,
        // so these are the live ids.
        val liveIds = merged.map { it.personId }.toSet()
        // Runs after the entries lock is released. Dismissals of people who are no longer shared
        // are forgotten here, so a person who is shared again later shows up again.
        pruneDismissed(familyId, liveIds)
        // Dismissed ids are read again after pruning, so the filter uses the pruned set.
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
        entriesLock.withLock {
        val current = loadAll(familyId)
        // The lambda turns each chip into an avatar, or into null, in which case
        // rememberFamilySharedAvatars skips that chip.
        val updated = rememberFamilySharedAvatars(current, from) { entry ->
            val url = entry.avatarShareImageUrl?.takeIf { it.isNotBlank() } ?: return@rememberFamilySharedAvatars null
            val key = entry.avatarCacheKey?.takeIf { it.isNotBlank() } ?: return@rememberFamilySharedAvatars null
            // A missing or unusable box is replaced by a default FaceBBoxDto instead of dropping
            // the avatar.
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
        // Content equality skips the DataStore write when no avatar changed; withLock still
        // releases the mutex on this early return.
        if (updated == current) return
        save(familyId, updated)
        }
    }

    /** 写入或清空「备注名」（仅本机显示，不调服务端）。空字符串/null 清除该条目备注。 */
    suspend fun setLocalAlias(
        familyId: String,
        personId: String,
        alias: String?,
    ) {
        // Null, empty and whitespace-only aliases all trim to "" and are stored as null, which
        // clears the alias.
        val trimmed = alias?.trim().orEmpty()
        entriesLock.withLock {
            // Only the entry whose personId matches changes. If none matches, the unchanged list
            // is still saved.
            val updated = loadAll(familyId).map { entry ->
                if (entry.personId != personId) entry
                else entry.copy(localAlias = trimmed.takeIf { it.isNotEmpty() })
            }
            save(familyId, updated)
        }
    }

    /**
     * 返回以 person_id 为键的本地备注（去除首尾空白后非空的）。
     */
    suspend fun localAliasByPersonId(familyId: String): Map<String, String> {
        if (familyId.isBlank()) return emptyMap()
        // A LinkedHashMap keeps the catalog's stored order; entries whose trimmed alias is empty
        // are left out.
        val out = LinkedHashMap<String, String>()
        loadAll(familyId).forEach { entry ->
            val list = entry.localAlias?.trim().orEmpty()
            if (list.isNotEmpty()) out[entry.personId] = list
        }
        return out
    }

    /**
     * One key holds the dismissals of every family, as a JSON object that maps family id to a list
     * of person ids.
     */
    private fun dismissedKey(): Preferences.Key<String> =
        stringPreferencesKey("dismissed_by_family")

    /**
     * 主动删除：记下该分享人 ID，使其在 [load] 结果中隐藏。
     */
    suspend fun dismiss(
        familyId: String,
        personId: String,
    ) {
        if (familyId.isBlank() || personId.isBlank()) return
        dismissedLock.withLock {
            // Read-modify-write under dismissedLock; dismissing an id that is already present
            // leaves the set unchanged but still writes.
            val map = dismissedByFamily().toMutableMap()
            val cur = (map[familyId] ?: emptySet()).toMutableSet()
            cur.add(personId)
            map[familyId] = cur
            saveDismissed(map)
        }
    }

    /** 撤销「主动删除」抑制，重新允许对方人物出现在共享列表里。 */
    suspend fun undismiss(
        familyId: String,
        personId: String,
    ) {
        if (familyId.isBlank() || personId.isBlank()) return
        dismissedLock.withLock {
        val map = dismissedByFamily().toMutableMap()
        val cur = (map[familyId] ?: emptySet()).toMutableSet()
        cur.remove(personId)
        // A family whose set becomes empty is removed from the map, and saveDismissed drops the
        // key entirely once the map is empty.
        if (cur.isEmpty()) map.remove(familyId) else map[familyId] = cur
        saveDismissed(map)
        }
    }

    /** 本地条目中被主动删除而隐藏的项。 */
    suspend fun dismissedStillShared(familyId: String): List<FamilySharedPersonEntry> {
        // Only ids that also have a stored entry appear; dismissed ids without an entry yield
        // nothing.
        return showingDismissedFamilyShared(loadAll(familyId), dismissedPersonIds(familyId))
    }

    suspend fun dismissedPersonIds(familyId: String): Set<String> {
        if (familyId.isBlank()) return emptySet()
        // Reads the last saved state without the lock.
        return dismissedByFamily()[familyId] ?: emptySet()
    }

    /**
     * The union across all families, with duplicate ids collapsed into one.
     */
    suspend fun allDismissedPersonIds(): Set<String> =
        dismissedByFamily().values.flatten().toSet()

    private suspend fun pruneDismissed(
        familyId: String,
        liveIds: Set<String>,
    ) {
        if (familyId.isBlank()) return
        dismissedLock.withLock {
            val map = dismissedByFamily().toMutableMap()
            // For example, dismissed {a, b} with live {b, c} keeps only {b}.
            val cur = pruningDismissedIds(map[familyId] ?: emptySet(), liveIds)
            if (cur.isEmpty()) map.remove(familyId) else map[familyId] = cur
            // Saves even when nothing was pruned.
            saveDismissed(map)
        }
    }

    private suspend fun dismissedByFamily(): Map<String, Set<String>> {
        // Read under no lock; any decoding failure gives an empty map, and the next save then
        // overwrites the unreadable value.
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
                // Ids are sorted before encoding, so a given set always produces the same JSON
                // string.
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
                // An empty list removes the key instead of storing "[]", so loadAll returns empty
                // through the missing-key path.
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

/**
 * The preferencesDataStore delegate provides one DataStore for this file name, and the entry lists
 * and the dismissed map share it.
 */
private val Context.familySharedPeopleStore: DataStore<Preferences>
    by preferencesDataStore(name = "sysatra_family_shared_people")

/**
 * Merges the live people list into the persisted catalog: people shared with this user are added or
 * updated and marked still shared, and rows for people no longer in the shared list are dropped.
 * Results are ordered still-shared first, then alphabetically. People this user owns are ignored.
 */
fun ingestFamilySharedPeople(
    existing: List<FamilySharedPersonEntry>,
    people: List<PersonDto>,
): List<FamilySharedPersonEntry> {
    // Only shared people not owned by this user count as live; stored rows for anyone else are
    // dropped by retainAll below.
    val live = people.filter { it.shared && !it.isOwnedByMe }
    val liveIds = live.mapTo(mutableSetOf(), PersonDto::id)
    // associateBy keeps the last entry when existing holds duplicate ids.
    val merged = existing.associateBy { it.personId }.toMutableMap()
    for (dto in live) {
        // Each live person gets a fresh entry. Only the local alias, the avatar and, as a
        // fallback, the owner name carry over from the old row; the server display name is always
        // replaced.
        merged[dto.id] = FamilySharedPersonEntry(
            personId = dto.id,
            serverDisplayName = dto.displayName,
            localAlias = merged[dto.id]?.localAlias,
            // Fall back to the previously known owner when the payload's owner name is blank.
            ownerDisplayName = dto.createdByDisplayName.orEmpty().ifBlank {
                merged[dto.id]?.ownerDisplayName.orEmpty()
            },
            stillShared = true,
            avatar = merged[dto.id]?.avatar,
        )
    }
    // Drop rows for people that are no longer in the live shared list.
    merged.keys.retainAll(merged.keys intersect liveIds)
    // Every remaining row has stillShared = true, so this ordering is in effect case-insensitive
    // by display name.
    return orderFamilySharedPeople(merged.values)
}

/**
 * Hides rows whose person id is in `dismissedIds`. An empty dismissal set means nothing is hidden.
 */
fun hidingDismissedFamilyShared(
    entries: List<FamilySharedPersonEntry>,
    dismissedIds: Set<String>,
): List<FamilySharedPersonEntry> {
    // With no dismissals the same list instance is returned.
    if (dismissedIds.isEmpty()) return entries
    return entries.filter { it.personId !in dismissedIds }
}

fun showingDismissedFamilyShared(
    entries: List<FamilySharedPersonEntry>,
    dismissedIds: Set<String>,
): List<FamilySharedPersonEntry> {
    // With no dismissals nothing is hidden, so there is nothing to show.
    if (dismissedIds.isEmpty()) return emptyList()
    return orderFamilySharedPeople(entries.filter { it.personId in dismissedIds })
}

/** Drops dismissed ids whose person is not among [liveIds]. */
fun pruningDismissedIds(
    dismissed: Set<String>,
    liveIds: Set<String>,
): Set<String> = dismissed intersect liveIds

/**
 * Whether [id], either a bare person id or one with a `pid:` prefix, matches a dismissed person.
 */
fun isDismissedFamilyHintId(id: String, dismissedPersonIds: Set<String>): Boolean {
    // Surrounding whitespace is ignored; an empty id or an empty dismissed set never matches.
    val trimmed = id.trim()
    if (trimmed.isEmpty() || dismissedPersonIds.isEmpty()) return false
    if (trimmed in dismissedPersonIds) return true
    // "pid:abc" becomes "abc", and a bare "abc" already matched above. A lone "pid:" becomes empty
    // and does not match.
    val personId = trimmed.removePrefix("pid:")
    return personId.isNotEmpty() && personId in dismissedPersonIds
}

/** Trimmed, non-empty cluster ids that don't match a dismissed person. */
fun ownClusterIdsHidingDismissed(
    clusterIds: Collection<String>,
    dismissedPersonIds: Set<String>,
): List<String> =
    clusterIds
        .map { it.trim() }
        .filter { it.isNotEmpty() && !isDismissedFamilyHintId(it, dismissedPersonIds) }

/**
 * Whether a chip should be kept after dismissed family-shared people are hidden.
 *
 * Besides the chip's own person id and cluster ids, a dismissed id among [serverPersonIds] also
 * hides the chip when it has no non-blank cluster ids.
 */
fun shouldKeepFamilySharedChip(
    personId: String?,
    serverPersonIds: Set<String> = emptySet(),
    clusterIds: Collection<String>,
    dismissedPersonIds: Set<String>,
    unnamedPersonId: String = "unnamed",
): Boolean {
    // The order of checks matters. For example, with dismissed {p1}, clusters ["c1", "pid:p1"]
    // keep the chip because c1 survives, while clusters ["pid:p1"] hide it before the person id is
    // looked at.
    if (dismissedPersonIds.isEmpty()) return true
    // A chip without a person id is always kept.
    if (personId == null) return true
    if (ownClusterIdsHidingDismissed(clusterIds, dismissedPersonIds).isNotEmpty()) return true
    // Every non-blank cluster id matched a dismissal, so the chip is hidden.
    if (clusterIds.any { it.isNotBlank() }) return false
    // The unnamed placeholder without clusters is kept even if its id is among the dismissals.
    if (personId == unnamedPersonId) return true
    if (isDismissedFamilyHintId(personId, dismissedPersonIds)) return false
    // Server-linked ids are consulted only when the chip has no non-blank cluster ids.
    if (serverPersonIds.any { isDismissedFamilyHintId(it, dismissedPersonIds) }) return false
    return true
}

/**
 * Hides chips of dismissed family-shared people.
 *
 * Chips that still have some own clusters drop the hidden clusters via [copyWithClusterIds] instead
 * of removing the whole chip. If no own cluster is left, [shouldKeepFamilySharedChip] decides.
 */
fun <T> hidingDismissedFamilySharedChips(
    options: List<T>,
    dismissedPersonIds: Set<String>,
    personId: (T) -> String?,
    serverPersonIds: (T) -> Set<String>,
    clusterIds: (T) -> Collection<String>,
    unnamedPersonId: String = "unnamed",
    copyWithClusterIds: (T, Collection<String>) -> T = { option, _ -> option },
): List<T> {
    // With no dismissals the same list instance is returned.
    if (dismissedPersonIds.isEmpty()) return options
    return options.mapNotNull { option ->
        val id = personId(option) ?: return@mapNotNull option
        val clusters = clusterIds(option)
        val ownClusters = ownClusterIdsHidingDismissed(clusters, dismissedPersonIds)
        if (ownClusters.isNotEmpty()) {
            // Counts surviving ids against the original non-blank ids. For example, clusters ["a",
            // " b ", "pid:x"] with dismissed {x} survive as ["a", "b"], and 2 ≠ 3 copies the chip
            // with those trimmed ids. When nothing was dropped the original is kept, untrimmed ids
            // included; the default copier returns the option unchanged.
            if (ownClusters.size != clusters.count { it.isNotBlank() }) {
                copyWithClusterIds(option, ownClusters)
            } else {
                option
            }
        } else if (!shouldKeepFamilySharedChip(
                personId = id,
                serverPersonIds = serverPersonIds(option),
                clusterIds = clusters,
                dismissedPersonIds = dismissedPersonIds,
                unnamedPersonId = unnamedPersonId,
            )
        ) {
            null
        } else {
            option
        }
    }
}

/**
 * Stores the avatars seen on shared-person chips on the still-shared entries whose ids the chips
 * list. Known ids that found a non-null avatar this round overwrite their cached one; if nothing
 * changed, [existing] is returned as is.
 */
fun rememberFamilySharedAvatars(
    existing: List<FamilySharedPersonEntry>,
    chips: List<FamilySharedAvatarChip>,
    avatarOf: (FamilySharedAvatarChip) -> FamilySharedRemoteAvatar?,
): List<FamilySharedPersonEntry> {
    val merged = existing.associateBy { it.personId }.toMutableMap()
    var dirty = false
    for (chip in chips) {
        // Chips that produce no avatar are skipped entirely.
        val avatar = avatarOf(chip) ?: continue
        val serverPersonIds = chip.serverPersonIds.filter { it.isNotBlank() }
        if (serverPersonIds.isEmpty()) continue
        for (personId in serverPersonIds) {
            // Ids that are not in the catalog are ignored; nothing new is added here.
            val entry = merged[personId] ?: continue
            // Entries that are no longer shared, or that already hold an equal avatar, stay
            // untouched. When several chips name the same person, the last changing chip wins.
            if (!entry.stillShared || entry.avatar == avatar) continue
            merged[personId] = entry.copy(avatar = avatar)
            dirty = true
        }
    }
    // A changed map is sorted again. An unchanged one returns existing itself, which lets the
    // caller's == check skip saving.
    return if (dirty) orderFamilySharedPeople(merged.values) else existing
}

/** Still-shared people first, then alphabetical. */
private fun orderFamilySharedPeople(
    entries: Collection<FamilySharedPersonEntry>,
): List<FamilySharedPersonEntry> =
    entries.sortedWith(
        compareByDescending<FamilySharedPersonEntry> { it.stillShared }
            .thenBy { it.displayName.lowercase() },
    )

/**
 * Applies local aliases over avatar options; only [label] changes. Matching includes the server
 * linked ids as well as the option's own person id.
 */
fun <T> overlayFamilySharedAliases(
    options: List<T>,
    aliasesByPersonId: Map<String, String>,
    personId: (T) -> String?,
    serverPersonIds: (T) -> Set<String>,
    label: (T) -> String,
    copyWithLabel: (T, String) -> T,
): List<T> {
    // With no aliases the same list instance is returned.
    if (aliasesByPersonId.isEmpty()) return options
    return options.map { option ->
        val candidateIds = buildList {
            addAll(serverPersonIds(option))
            personId(option)?.let(::add)
        }.filter { it.isNotBlank() }.distinct().sorted()
        // A stored alias that is only whitespace counts as absent; otherwise its trimmed form is
        // used.
        val alias = candidateIds.firstNotNullOfOrNull { id ->
            aliasesByPersonId[id]?.trim().orEmpty().ifEmpty { null }
        }
        // Options are copied only when the alias differs from the current label, so unchanged
        // options keep their identity.
        if (alias == null || alias == label(option)) option else copyWithLabel(option, alias)
    }
}
