/*
 * Edit block that stores a list of membership rows in the store's preferences under store.rowsKey
 * as one JSON array, using the store's Json instance and the row serializer.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer

/**
 * The rows are captured when the lambda is built, so the write uses that list, not whatever the
 * store holds when the edit runs.
 */
internal class AlbumMembershipLocalStorePersistRowsLambda(private val rows: List<AlbumMembershipLocalRow>, private val store: AlbumMembershipLocalStore) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // An empty row list drops the stored entry instead of writing "[]".
        if (rows.isEmpty()) {
            preferences.remove(key = store.rowsKey)
        } else {
            // Replaces any earlier string under the key, and the rows keep their list order in the
            // JSON array.
            preferences.set(
                key = store.rowsKey,
                value = store.json.encodeToString(
                    serializer = ListSerializer(elementSerializer = AlbumMembershipLocalRow.serializer()),
                    value = rows
                )
            )
        }
    }
}
