/*
 * Builds a short weather line from an optional weather code and Celsius reading. Chinese wording
 * is used when the language code starts with zh in any letter case, such as zh-TW or ZH; otherwise
 * it is English. The result is null when neither a condition nor a temperature is available.
 */
package com.sysatra.feature.socialpublish.service.weather

/** Compact weather text in Chinese or English: condition and/or rounded-down temperature. */
internal object WeatherSummaryFormatter {
    fun format(weatherCode: Int?, temperatureC: Double?, languageCode: String): String? {
        val isChinese = languageCode.lowercase().startsWith("zh")
        val condition = weatherCode?.let { WeatherCodeLexicon.summary(it, languageCode) }
        val temperature = temperatureC.formattedTemperature(isChinese)

        return when {
            condition != null && temperature != null -> {
                if (isChinese) "${condition}，约 $temperature" else "$condition, around $temperature"
            }
            condition != null -> condition
            temperature != null -> {
                if (isChinese) "气温约 $temperature" else "Around $temperature"
            }
            else -> null
        }
    }

    /**
     * NaN and infinity give null. toInt truncates toward zero rather than flooring, so 23.9 gives
     * 23°C and -2.7 gives -2°C.
     */
    private fun Double?.formattedTemperature(isChinese: Boolean): String? = this
        ?.takeIf { it.isFinite() }
        ?.toInt()
        ?.let { degrees -> "${degrees}°C" }
}
