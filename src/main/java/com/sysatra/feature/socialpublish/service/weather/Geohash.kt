/*
 * Encodes a latitude and longitude into a base32 geohash string, and decodes a hash back to the
 * centre of its cell. Both methods halve the longitude and latitude ranges in turn, starting with
 * longitude, so encode and decodeCenter must keep the same bit order and alphabet to round-trip.
 */
package com.sysatra.feature.socialpublish.service.weather

internal object Geohash {
    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    /**
     * Out-of-range inputs are clamped first. Precision counts characters, so the default 7 gives
     * 35 bits: 18 for longitude and 17 for latitude. A precision of zero or less returns an empty
     * string.
     */
    fun encode(latitude: Double, longitude: Double, precision: Int = 7): String {
        val latitudeValue = latitude.coerceIn(-90.0, 90.0)
        val longitudeValue = longitude.coerceIn(-180.0, 180.0)
        var latMin = -90.0
        var latMax = 90.0
        var lonMin = -180.0
        var lonMax = 180.0
        val output = StringBuilder()
        var bit = 0
        var ch = 0
        var evenBit = true

        // Bits alternate between longitude (even) and latitude (odd); every 5 bits form one base32 character.
        while (output.length < precision) {
            if (evenBit) {
                val lonMid = (lonMin + lonMax) / 2.0
                // Using >= sends a value that lies on the midpoint to the upper half, so longitude
                // 0.0 sets the first bit.
                if (longitudeValue >= lonMid) {
                    // Bit 0 is the most significant of the five, so the first decision adds 16 to
                    // the character index.
                    ch = ch or (1 shl (4 - bit))
                    lonMin = lonMid
                } else {
                    lonMax = lonMid
                }
            } else {
                val latMid = (latMin + latMax) / 2.0
                if (latitudeValue >= latMid) {
                    ch = ch or (1 shl (4 - bit))
                    latMin = latMid
                } else {
                    latMax = latMid
                }
            }

            evenBit = !evenBit
            bit += 1
            if (bit == 5) {
                output.append(BASE32[ch])
                bit = 0
                ch = 0
            }
        }

        return output.toString()
    }

    /**
     * Returns latitude first, then longitude. An empty hash gives (0.0, 0.0), the centre of the
     * whole range.
     */
    fun decodeCenter(hash: String): Pair<Double, Double> {
        var latMin = -90.0
        var latMax = 90.0
        var lonMin = -180.0
        var lonMax = 180.0
        var evenBit = true

        // Lowercasing lets upper-case hashes decode the same way as lower-case ones.
        hash.lowercase().forEach { character ->
            val value = BASE32.indexOf(character)
            if (value < 0) {
                // Characters outside the alphabet are skipped and use up no bits, so the remaining
                // characters still decode in order.
                return@forEach
            }
            val bits = intArrayOf(16, 8, 4, 2, 1)
            bits.forEach { bit ->
                if (evenBit) {
                    val lonMid = (lonMin + lonMax) / 2.0
                    if (bit and value != 0) {
                        lonMin = lonMid
                    } else {
                        lonMax = lonMid
                    }
                } else {
                    val latMid = (latMin + latMax) / 2.0
                    if (bit and value != 0) {
                        latMin = latMid
                    } else {
                        latMax = latMid
                    }
                }
                evenBit = !evenBit
            }
        }

        return Pair((latMin + latMax) / 2.0, (lonMin + lonMax) / 2.0)
    }
}
