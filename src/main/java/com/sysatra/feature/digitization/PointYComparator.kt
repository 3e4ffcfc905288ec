/*
 * Orders OpenCV points by ascending y alone, so points with equal y compare as equal.
 */
package com.sysatra.feature.digitization

import org.opencv.core.Point

internal class PointYComparator : Comparator<Point> {
    override fun compare(o1: Point, o2: Point): Int =
        compareValues(o1.y, o2.y)
}
