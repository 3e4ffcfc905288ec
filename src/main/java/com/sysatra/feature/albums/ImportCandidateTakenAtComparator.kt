/*
 * Sorts AlbumImportCandidate entries by takenAtMillis, newest first, by comparing right against
 * left.
 */
package com.sysatra.feature.albums

internal class ImportCandidateTakenAtComparator : Comparator<AlbumImportCandidate> {
    override fun compare(
        left: AlbumImportCandidate,
        right: AlbumImportCandidate
    ): Int = compareValues(right.takenAtMillis, left.takenAtMillis)
}
