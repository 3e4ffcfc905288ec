/*
 * Maps WMO weather codes to a short Chinese or English label. summary buckets code ranges into a
 * Meaning, then Meaning.localized picks the language; codes outside the listed ranges give null.
 */
package com.sysatra.feature.socialpublish.service.weather

/**
 * WMO 天气代码词表，把 code 映射成本地化摘要（中文/英文）。
 *
 * 对未识别的 code 返回 `null` 而不是用默认文案填充。
 */
object WeatherCodeLexicon {
    /**
     * 按 WMO 天气代码返回本地化摘要。
     *
     * - 见 [Meaning] 映射；未知 code → null。
     */
    fun summary(code: Int, languageCode: String): String? {
        val meaning = when (code) {
            0 -> Meaning.CLEAR
            in 1..3 -> Meaning.CLOUDY
            45, 48 -> Meaning.FOG
            in 51..57 -> Meaning.DRIZZLE
            in 61..67, in 80..82 -> Meaning.RAIN
            in 71..77, 85, 86 -> Meaning.SNOW
            in 95..99 -> Meaning.THUNDERSTORM
            else -> return null
        }
        return meaning.localized(languageCode)
    }

    private enum class Meaning {
        CLEAR, CLOUDY, FOG, DRIZZLE, RAIN, SNOW, THUNDERSTORM,
        ;

        fun localized(languageCode: String): String {
            // Any tag starting with zh in any case, such as ZH-Hant, gets Chinese; every other tag
            // gets English.
            val isZh = languageCode.lowercase().startsWith("zh")
            return when (this) {
                CLEAR -> if (isZh) "晴" else "Clear"
                CLOUDY -> if (isZh) "多云" else "Cloudy"
                FOG -> if (isZh) "雾" else "Fog"
                DRIZZLE -> if (isZh) "小雨" else "Drizzle"
                RAIN -> if (isZh) "雨" else "Rain"
                SNOW -> if (isZh) "雪" else "Snow"
                THUNDERSTORM -> if (isZh) "雷雨" else "Thunderstorm"
            }
        }
    }
}
