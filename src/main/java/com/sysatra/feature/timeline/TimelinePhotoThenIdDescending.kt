/*
 * Extends a comparator so that ties are broken by the higher id first: with equal dates, ids 7 and
 * 3 put 7 first.
 */
package com.sysatra.feature.timeline

private fun timelinePhotoThenIdDescending(
  previous: Comparator<TimelinePhoto>,
): Comparator<TimelinePhoto> = Comparator { a, b ->
  val c = previous.compare(a, b)
  if (c != 0) c else compareValues(b.id, a.id)
}
