/*
 * Hashes the capture time, plus the location when both coordinates exist, into a deterministic
 * lowercase SHA-256 hex key. compute returns null without a time, and exifHash turns that into an
 * empty string.
 */
package com.sysatra.core.common

import java.security.MessageDigest
import java.util.Locale

/**
 * 拍摄瞬间的确定性哈希键：SHA-256(拍摄秒[|纬,经])。
 * 纬度与经度同为非空时参与键。
 */
object CaptureTimestampKey {

    /**
     * @param dateTakenMillis 拍摄时间（ms）；非正表示无拍摄时间，键无意义
     * @param latitude 拍摄纬度；与经度同为非空时参与键
     * @param longitude 拍摄经度
     * @return 形如 SHA-256(秒[|纬,经]) 的小写 hex；dateTakenMillis<=0 返回 null
     */
    fun compute(dateTakenMillis: Long, latitude: Double?, longitude: Double?): String? {
        if (dateTakenMillis <= 0L) return null
        val parts = buildList {
            // Formats seconds to three decimals in the US locale, so the decimal point never
            // varies; for example, 1500 ms gives "1.500".
            add(String.format(Locale.US, "%.3f", dateTakenMillis / 1000.0))
            if (latitude != null && longitude != null) {
                // Pieces are joined with "|", for example "1.500|31.23000,121.47000".
                add(String.format(Locale.US, "%.5f,%.5f", latitude, longitude))
            }
        }.joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(parts.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** [compute] 的非空版本：无拍摄时间时返回空串。 */
    fun exifHash(dateTakenMillis: Long, latitude: Double?, longitude: Double?): String =
        compute(dateTakenMillis, latitude, longitude).orEmpty()
}
