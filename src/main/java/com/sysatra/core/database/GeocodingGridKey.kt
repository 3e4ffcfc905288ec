/*
 * Truncates coordinates toward zero into hundredth-degree cells, so 12.349, -0.019 gives
 * "1234:-1".
 */
package com.sysatra.core.database

object GeocodingGridKey {

    fun key(latitude: Double, longitude: Double): String {
        val latCell = (latitude * 100.0).toInt()
        val lonCell = (longitude * 100.0).toInt()
        return "$latCell:$lonCell"
    }
}
