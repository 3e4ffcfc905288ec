package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Renders a [MemoirNarrativeSummary] as the plain text sent as the memoir's narrative: a header
 * with the year span and totals, one line per city in order, then screenshot materials.
 */
object MemoirNarrativeRenderer {
    /** A summary with neither city units nor materials renders blank. */
    fun render(summary: MemoirNarrativeSummary): String {
        if (summary.units.isEmpty() && summary.photoRefs.isEmpty()) return ""
        return buildList {
            if (summary.yearSpan.isNotEmpty()) add("时间跨度：${summary.yearSpan}")
            add("共 ${summary.visitCount} 段旅程，${summary.photoCount} 张照片")
            summary.units.forEach { unit ->
                add("${unit.cityName}：${unit.years.joinToString("、")}年，去过 ${unit.visitCount} 次，${unit.totalPhotoCount} 张照片")
            }
            summary.photoRefs.forEach { material ->
                val meta = listOfNotNull(material.platform, material.location, material.dateLabel)
                    .filter { it.isNotBlank() }
                val prefix = if (meta.isEmpty()) "" else meta.joinToString(" · ", postfix = "：")
                add("$prefix${material.snippet}")
            }
        }.joinToString("\n")
    }
}
