/*
 * Models an export destination as a closed set of cases: an existing bucket with its own display
 * name, or one of two folder cases that show their folder name.
 */
package com.sysatra.feature.albums

sealed class AlbumExportTarget {

    abstract val displayName: String

    data class ExistingBucket(
        val bucketId: String,
        override val displayName: String
    ) : AlbumExportTarget()

    data class AutoFolder(
        val folderName: String
    ) : AlbumExportTarget() {
        override val displayName: String = folderName
    }

    data class CustomFolder(
        val folderName: String
    ) : AlbumExportTarget() {
        override val displayName: String = folderName
    }
}
