/*
 * Orders photos newest first by dateTakenMillis, so 2000 sorts before 1000.
 */
package com.sysatra.feature.timeline

private fun timelinePhotoDateTakenDescending(): Comparator<TimelinePhoto> = Comparator { a, b ->
  compareValues(b.dateTakenMillis, a.dateTakenMillis)
}
