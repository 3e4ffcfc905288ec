/*
 * Minimum indexed count before missing scene grouping is flagged.
 */
package com.sysatra.app.indexing

object LibraryIndexIntegrityThreshold {
    const val minIndexedForSceneGrouping: Int = 2
}
