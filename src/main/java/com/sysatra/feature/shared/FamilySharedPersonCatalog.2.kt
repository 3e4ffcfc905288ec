package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.core.model.PersonDto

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
    // Owned people are never added, even when marked shared.
    val live = people.filter { it.shared && !it.isOwnedByMe() }
    val liveIds = live.mapTo(mutableSetOf(), PersonDto::id)
    // For duplicate person ids, the last existing row wins.
    val merged = existing.associateBy { it.personId }.toMutableMap()
    for (dto in live) {
        // Alias and avatar are read from the existing row before this put replaces it, so they
        // carry over across refreshes.
        merged[dto.id] = FamilySharedPersonEntry(
            personId = dto.id,
            displayName = dto.displayName,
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
    return orderFamilySharedPeople(merged.values)
}

/**
 * Hides rows whose person id is in `dismissedIds`. An empty dismissal set means nothing is hidden.
 */
fun hidingDismissedFamilyShared(
    entries: List<FamilySharedPersonEntry>,
    dismissedIds: Set<String>,
): List<FamilySharedPersonEntry> {
    if (dismissedIds.isEmpty()) return entries
    return entries.filter { it.personId !in dismissedIds }
}

fun showingDismissedFamilyShared(
    entries: List<FamilySharedPersonEntry>,
    dismissedIds: Set<String>,
): List<FamilySharedPersonEntry> {
    if (dismissedIds.isEmpty()) return emptyList()
    // Unlike hiding, this re-sorts, and an empty dismissal set shows nothing.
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
    val trimmed = id.trim()
    if (trimmed.isEmpty() || dismissedPersonIds.isEmpty()) return false
    if (trimmed in dismissedPersonIds) return true
    // The exact match above is tried first, so a dismissed id that itself starts with "pid:" still
    // matches. A bare "pid:" leaves an empty id and never matches.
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
    if (dismissedPersonIds.isEmpty()) return true
    if (personId == null) return true
    // Any surviving own cluster keeps the chip whatever its person id is.
    if (ownClusterIdsHidingDismissed(clusterIds, dismissedPersonIds).isNotEmpty()) return true
    // Every non-blank cluster was dismissed, so the chip goes even if its own person id was not
    // dismissed.
    if (clusterIds.any { it.isNotBlank() }) return false
    // The placeholder id is kept without checking server ids, since it names no real person.
    if (personId == unnamedPersonId) return true
    if (isDismissedFamilyHintId(personId, dismissedPersonIds)) return false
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
    if (dismissedPersonIds.isEmpty()) return options
    return options.mapNotNull { option ->
        val id = personId(option) ?: return@mapNotNull option
        val clusters = clusterIds(option)
        val ownClusters = ownClusterIdsHidingDismissed(clusters, dismissedPersonIds)
        if (ownClusters.isNotEmpty()) {
            // Trimmed survivors are compared with the count of non-blank ids, so the chip is
            // copied only when a cluster was actually hidden. For example, ["a","b"," "] with "b"
            // dismissed gives ["a"] against a count of 2, so it is copied.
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
        val avatar = avatarOf(chip) ?: continue
        val serverPersonIds = chip.serverPersonIds.filter { it.isNotBlank() }
        if (serverPersonIds.isEmpty()) continue
        for (personId in serverPersonIds) {
            val entry = merged[personId] ?: continue
            // Rows no longer shared keep their cached avatar, and unknown ids never add rows.
            if (!entry.stillShared || entry.avatar == avatar) continue
            merged[personId] = entry.copy(avatar = avatar)
            dirty = true
        }
    }
    // When nothing changed, the same list is returned unsorted. Callers can compare by identity.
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
    if (aliasesByPersonId.isEmpty()) return options
    return options.map { option ->
        val candidateIds = buildList {
            addAll(serverPersonIds(option))
            personId(option)?.let(::add)
        }.filter { it.isNotBlank() }.distinct().sorted()
        // An alias that is blank after trimming is skipped, so the next candidate id can supply
        // one.
        val alias = candidateIds.firstNotNullOfOrNull { id ->
            aliasesByPersonId[id]?.trim().orEmpty().ifEmpty { null }
        }
        // The option is copied only when the label would really change.
        if (alias == null || alias == label(option)) option else copyWithLabel(option, alias)
    }
}
