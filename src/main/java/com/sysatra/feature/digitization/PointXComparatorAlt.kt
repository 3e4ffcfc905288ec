/*
 * Orders OpenCV points by ascending x only, the same ordering as PointXComparator.
 */
package com.sysatra.feature.digitization

import org.opencv.core.Point

internal class PointXComparatorAlt : Comparator<Point> {
    override fun compare(o1: Point, o2: Point): Int =
        compareValues(o1.x, o2.x)
}
