/*
 * Declares a per-user load and save of a map from string keys to sets of strings.
 */
package com.sysatra.core.datastore

interface ManualAlbumEnrollContinuationStore {
    suspend fun load(userId: String): Map<String, Set<String>>

    suspend fun save(userId: String, value: Map<String, Set<String>>)
}
