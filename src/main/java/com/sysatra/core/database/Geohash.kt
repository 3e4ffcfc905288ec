/*
 * Converts between coordinates and base32 geohash strings by repeatedly halving a longitude and a
 * latitude interval, alternating between them and starting with longitude. encode packs five
 * decisions into each character, and decodeCenter replays the same bits to narrow the intervals
 * and return the midpoint of the final cell.
 */
package com.sysatra.core.database

import kotlin.ranges.coerceIn

/** Base32 geohash encoder and decoder (bit interleaving). */
object Geohash {

    /**
     * Seven characters carry 35 bits: 18 for longitude and 17 for latitude.
     */
    const val CLUSTER_PRECISION: Int = 7

    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    fun encode(latitude: Double, longitude: Double, precision: Int = CLUSTER_PRECISION): String {
        // Clamping puts out-of-range input into a boundary cell rather than outside the world
        // intervals.
        val lat = latitude.coerceIn(-90.0, 90.0)
        val lon = longitude.coerceIn(-180.0, 180.0)
        var minLat = -90.0
        var maxLat = 90.0
        var minLon = -180.0
        var maxLon = 180.0
        var evenBit = true
        var bit = 0
        var ch = 0
        val out = StringBuilder(precision)
        while (out.length < precision) {
            if (evenBit) {
                val mid = (minLon + maxLon) / 2.0
                if (lon >= mid) {
                    // Bits fill each character from its high end, so (0, 0) sets 16 and 8 and then
                    // three zeros, giving 24, which is 's'.
                    ch = ch or (1 shl (4 - bit))
                    minLon = mid
                } else {
                    maxLon = mid
                }
            } else {
                val mid = (minLat + maxLat) / 2.0
                if (lat >= mid) {
                    ch = ch or (1 shl (4 - bit))
                    minLat = mid
                } else {
                    maxLat = mid
                }
            }
            evenBit = !evenBit
            bit++
            if (bit == 5) {
                out.append(BASE32[ch])
                bit = 0
                ch = 0
            }
        }
        return out.toString()
    }

    fun decodeCenter(hash: String): Pair<Double, Double> {
        var minLat = -90.0
        var maxLat = 90.0
        var minLon = -180.0
        var maxLon = 180.0
        var evenBit = true
        for (c in hash.lowercase()) {
            val idx = BASE32.indexOf(c)
            // Characters outside the alphabet are skipped without advancing the alternation.
            if (idx < 0) continue
            for (i in intArrayOf(16, 8, 4, 2, 1)) {
                if (evenBit) {
                    val mid = (minLon + maxLon) / 2.0
                    if (idx and i != 0) minLon = mid else maxLon = mid
                } else {
                    val mid = (minLat + maxLat) / 2.0
                    if (idx and i != 0) minLat = mid else maxLat = mid
                }
                evenBit = !evenBit
            }
        }
        return ((minLat + maxLat) / 2.0) to ((minLon + maxLon) / 2.0)
    }
}
