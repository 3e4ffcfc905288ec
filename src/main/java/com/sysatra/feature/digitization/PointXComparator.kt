/*
 * Orders OpenCV points by ascending x alone, so points with equal x compare as equal.
 */
package com.sysatra.feature.digitization

import org.opencv.core.Point

internal class PointXComparator : Comparator<Point> {
    override fun compare(o1: Point, o2: Point): Int =
        compareValues(o1.x, o2.x)
}
