/*
 * Builds and caches the person filter options for an album detail screen. optionsFor reads the
 * hidden person clusters, builds a cache key from its arguments, those cluster ids and the photos'
 * person ids, and returns a cached list when one exists. Otherwise computeOptions runs on the IO
 * dispatcher, merging face and tag names with local clusters, then attaching avatars and
 * filtering. invalidate increments a generation counter so that results begun before it are not
 * stored. The cache and the counter are shared state, and both are guarded by locking on the cache
 * map.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.PersonFilterName
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class AlbumDetailPersonFilterOptionsStore @Inject constructor(
    private val database: SysaTraDatabase,
) {
    private val cache = mutableMapOf<String, List<AlbumPersonFilterOption>>()
    private var generation = 0L

    suspend fun optionsFor(
        albumId: String?,
        visibility: String?,
        canContribute: Boolean,
        familyId: String?,
        photos: List<AlbumPhotoDto> = emptyList(),
    ): List<AlbumPersonFilterOption> {
        // Hidden rows are read even on a cache hit because they are part of the key, so hiding or
        // unhiding a cluster yields a new key rather than a stale entry.
        val hiddenRows = database.personClusterDao().getHidden()
        // The key starts with the album id so invalidate() can drop one album's entries.
        val key = buildString {
            append(albumId)
            append(':')
            append(visibility)
            append(':')
            append(canContribute)
            append(':')
            append(familyId.orEmpty())
            append(':')
            // Sorting makes the key independent of the order in which the DAO returns rows.
            append(hiddenRows.map { it.clusterId }.sorted().joinToString(","))
            append(':')
            // Person ids from tags and faces are sorted so photo order does not change the key;
            // duplicate ids are kept.
            append(
                photos.asSequence()
                    .flatMap { photo ->
                        sequenceOf(
                            photo.personTags.asSequence().map { it.personId },
                            photo.photoFaces.asSequence().mapNotNull { it.personId },
                        ).flatten()
                    }
                    .sorted()
                    .joinToString(","),
            )
        }
        // synchronized is inline, so the return inside let exits optionsFor with the cached list
        // while the lock is still held.
        val startGeneration = synchronized(cache) {
            cache[key]?.let { return it }
            generation
        }
        // The computation runs outside the lock so slow database reads do not block other callers.
        val computed = withContext(Dispatchers.IO) {
            computeOptions(
                visibility = visibility,
                hiddenRows = hiddenRows,
                photos = photos,
            )
        }
        synchronized(cache) {
            // If invalidate ran during the computation, the generation has moved on; the fresh
            // result is still returned but is not cached.
            if (generation == startGeneration) cache[key] = computed
        }
        return computed
    }

    /**
     * The generation is bumped even for a single album, so any in-flight computation, for any
     * album, will skip caching.
     */
    fun invalidate(albumId: String? = null): Unit = synchronized(cache) {
        generation++
        if (albumId == null) {
            cache.clear()
        } else {
            // Matching on "$albumId:" keeps invalidate("a1") from dropping keys for "a10".
            cache.keys.removeAll { it.startsWith("$albumId:") }
        }
    }

    private suspend fun computeOptions(
        visibility: String?,
        hiddenRows: List<PersonClusterEntity>,
        photos: List<AlbumPhotoDto>,
    ): List<AlbumPersonFilterOption> {
        // Only "friends" and "family" albums get options; any other or null visibility gives an
        // empty list.
        if (visibility != "friends" && visibility != "family") {
            return emptyList()
        }
        val visibleRows = database.personClusterDao().getVisible()
        val allRows = hiddenRows + visibleRows
        val hiddenCatalog = PersonFilterHiddenCatalog
        val clusters = allRows.map { row ->
            PersonFilterHiddenCatalog.Cluster(row.clusterId, row.displayName, row.isHidden)
        }
        val hiddenNames = hiddenCatalog.fullyHiddenNormalizedNames(clusters)
        val hiddenClusterIds = hiddenRows.map { it.clusterId }.toSet()
        val canonicalByIdentity = mutableMapOf<String, String>()
        val serverTags = mutableListOf<AlbumDetailPersonFilterComputer.ServerPersonTag>()
        for (photo in photos) {
            for (tag in photo.personTags) {
                val name = tag.displayName.trim()
                if (name.isEmpty() || tag.personId.isBlank()) continue
                serverTags += AlbumDetailPersonFilterComputer.ServerPersonTag(tag.personId, name)
            }
            for (face in photo.photoFaces) {
                val personId = face.personId ?: continue
                val name = face.displayName?.trim().orEmpty()
                if (name.isEmpty()) continue
                // putIfAbsent keeps the first non-blank face name seen for each person id across
                // all photos.
                canonicalByIdentity.putIfAbsent(personId, name)
            }
        }
        // Friends albums without server-side names fall back to named local clusters.
        if (visibility == "friends" && canonicalByIdentity.isEmpty() && serverTags.isEmpty()) {
            for (row in visibleRows) {
                if (!hiddenCatalog.shouldKeepLocalCluster(row.isHidden)) continue
                val name = PersonDisplayName.effective(row.displayName) ?: continue
                canonicalByIdentity.putIfAbsent(row.clusterId, name)
            }
        }
        val buckets = AlbumDetailPersonFilterComputer.namedChipBuckets(
            localClusterIdToName = canonicalByIdentity,
            serverTags = serverTags,
            hiddenClusterIds = hiddenClusterIds,
            fullyHiddenNormalizedNames = hiddenNames,
        )
        // With no buckets, not even the leading null-id option is returned.
        if (buckets.isEmpty()) return emptyList()
        // A leading option with a null person id and an empty label is placed before the bucket
        // options.
        val withFaceJoin = listOf(AlbumPersonFilterOption(null, "")) + buckets.map { bucket ->
            val normalized = PersonFilterName.normalize(bucket.displayName)
            // Example: a bucket with no cluster ids and person id p1, plus tags p1 and p2 whose
            // names normalize to its name, gives {p1, p2}; the set drops the repeated p1.
            val facePersonIds = buildSet {
                if (bucket.clusterIds.isEmpty() && bucket.personId.isNotBlank()) {
                    add(bucket.personId)
                }
                for (tag in serverTags) {
                    if (
                        PersonFilterName.normalize(tag.displayName) == normalized &&
                        tag.personId.isNotBlank()
                    ) {
                        add(tag.personId)
                    }
                }
            }
            AlbumDetailPersonFilterComputer.attachRemoteShareAvatar(
                AlbumPersonFilterOption(
                    personId = bucket.personId,
                    label = bucket.displayName,
                    clusterIds = bucket.clusterIds,
                    serverPersonIds = facePersonIds,
                ),
                photos,
                serverTags,
            )
        }
        val withAvatars = AlbumDetailPersonFilterComputer.attachLocalCoverAvatars(
            options = withFaceJoin,
            database = database,
        )
        // The final pass filters the avatar-bearing options against the hidden cluster ids and
        // fully hidden names.
        return hiddenCatalog.filterOptions(withAvatars, hiddenClusterIds, hiddenNames)
    }
}
