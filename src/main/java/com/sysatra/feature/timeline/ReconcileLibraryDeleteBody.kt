/*
 * Finds which ids are missing from the MediaStore, deletes them locally and passes them to
 * onPurged. A failed lookup is swallowed and reported as an empty list. A failed local delete is
 * also swallowed, and the missing ids are still reported.
 */
package com.sysatra.feature.timeline

private suspend fun TimelineViewModel.reconcileLibraryDeleteBody(mediaIds: List<Long>, onPurged: (List<Long>) -> Unit) {
    val missing = runCatching { repository.filterMissingFromMediaStore(mediaIds) }.getOrElse { emptyList() }
    if (missing.isEmpty()) {
      onPurged(emptyList())
      return
    }
    runCatching { this.applyLibraryDeleteLocally(missing) }
    onPurged(missing)
}
