/*
 * Keeps, for each album, the local ids waiting to be collected and how many times each has been
 * handed out. enqueue adds ids with a count of 0. takeReadyLocalIds hands ids out and raises their
 * counts, dropping ids whose counts would pass MAX_RETRY_ATTEMPTS. revert resets counts to 0, and
 * remove or takeSpecific drop ids outright. snapshotIds and restoreIds carry only the ids, so
 * restored ids start again at 0.
 */
package com.sysatra.feature.shared

class EventAlbumAutoCollectPendingQueue {
    /**
     * Maps album id to a map from local id to handout count; insertion order is kept, so ids come
     * out in the order they were enqueued.
     */
    private val byAlbum = mutableMapOf<String, MutableMap<String, Int>>()

    /**
     * An album left with an empty map is still listed in albumIds but does not count as pending.
     */
    val isEmpty: Boolean get() = byAlbum.values.all { it.isEmpty() }
    val albumIds: List<String> get() = byAlbum.keys.toList()

    fun enqueue(localIds: Collection<String>, toAlbumIds: Collection<String>) {
        if (localIds.isEmpty() || toAlbumIds.isEmpty()) return
        for (albumId in toAlbumIds.filter { it.isNotBlank() }) {
            val queue = byAlbum.getOrPut(albumId) { mutableMapOf() }
            for (localId in localIds.filter { it.isNotBlank() }) {
                // An id that is already queued keeps its count, so enqueueing it again does not
                // reset its retries.
                if (localId !in queue) queue[localId] = 0
            }
        }
    }

    fun takeReadyLocalIds(albumId: String, maxCount: Int): List<String> {
        if (maxCount <= 0) return emptyList()
        val queue = byAlbum[albumId] ?: return emptyList()
        if (queue.isEmpty()) return emptyList()

        val ready = mutableListOf<String>()
        val exhausted = mutableListOf<String>()
        // Iterates over a copy because counts are written back to the map inside the loop.
        for ((localId, retryCount) in queue.toList()) {
            if (ready.size >= maxCount) break
            val nextRetryCount = retryCount + 1
            // With a limit of 3, an id already handed out three times gets 4 here and is dropped;
            // ids after the point where maxCount is reached are not checked on that call.
            if (nextRetryCount > EventAlbumAutoCollectPolicy.MAX_RETRY_ATTEMPTS) {
                exhausted += localId
            } else {
                queue[localId] = nextRetryCount
                ready += localId
            }
        }
        exhausted.forEach(queue::remove)
        return ready
    }

    fun takeSpecific(candidates: Collection<String>, albumId: String, maxCount: Int): List<String> {
        if (maxCount <= 0) return emptyList()
        val queue = byAlbum[albumId] ?: return emptyList()
        if (queue.isEmpty()) return emptyList()

        val matched = mutableListOf<String>()
        for (localId in candidates) {
            if (matched.size >= maxCount) break
            // Matched ids are removed without raising any count, and they are returned in
            // candidate order.
            if (queue.remove(localId) != null) matched += localId
        }
        return matched
    }

    fun remove(localIds: Collection<String>, fromAlbumId: String) {
        val queue = byAlbum[fromAlbumId] ?: return
        for (id in localIds) queue.remove(id)
    }

    fun revert(localIds: Collection<String>, fromAlbumId: String) {
        val queue = byAlbum[fromAlbumId] ?: return
        // Only ids that are still queued are reset; unknown ids are not added.
        for (id in localIds) if (id in queue) queue[id] = 0
    }

    fun count(albumId: String): Int = byAlbum[albumId]?.size ?: 0

    fun pendingLocalIds(albumId: String): List<String> = byAlbum[albumId]?.keys?.toList() ?: emptyList()

    fun contains(localId: String, albumId: String): Boolean = byAlbum[albumId]?.containsKey(localId) == true

    /**
     * Checks the queues of every album, not just one.
     */
    fun intersects(ids: Set<String>): Boolean {
        if (ids.isEmpty()) return false
        return byAlbum.values.any { queue -> queue.keys.any { it in ids } }
    }

    fun removeAlbum(albumId: String) {
        byAlbum.remove(albumId)
    }

    /**
     * Drops the counts and leaves out albums whose queues are empty.
     */
    fun snapshotIds(): Map<String, List<String>> =
        byAlbum.mapValues { it.value.keys.toList() }.filterValues { it.isNotEmpty() }

    fun restoreIds(byAlbumIds: Map<String, List<String>>) {
        for ((albumId, ids) in byAlbumIds) {
            // Ids that are already queued keep their current counts.
            enqueue(ids, listOf(albumId))
        }
    }

    fun clear() {
        byAlbum.clear()
    }
}
