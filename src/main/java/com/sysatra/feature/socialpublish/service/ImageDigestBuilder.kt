/*
 * Turns extracted image features into a text digest. It copies the display labels for subject,
 * tone and aspect, plus the face count and aesthetic score. It joins the subject and tone labels
 * into a scene summary and derives a month label from the capture time in the given zone.
 * timeContextLabel is public, so it can also be called on its own.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.ImageLayoutFeatures
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.SocialDigestExtracted
import com.sysatra.feature.socialpublish.domain.SubjectClass
import com.sysatra.feature.socialpublish.domain.ToneClass
import java.time.Instant
import java.time.ZoneId

object ImageDigestBuilder {
    fun make(
        extracted: SocialDigestExtracted,
        location: String? = null,
        capturedAtMillis: Long? = null,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): ImageTextDigest {
        val features: ImageLayoutFeatures = extracted.features
        // A blank location becomes null; scrubbedOcr is always null here.
        return ImageTextDigest(
            subjectAffinity = features.subjectAffinity.displayCN,
            sceneSummary = sceneSummary(features.subjectAffinity, features.dominantTone),
            personCount = extracted.faceCount,
            dominantTone = features.dominantTone.displayCN,
            aspect = features.aspect.displayCN,
            aestheticScore = features.aestheticScore,
            location = location?.takeIf { it.isNotBlank() },
            scrubbedOcr = null,
            timeContext = timeContextLabel(capturedAtMillis, zoneId)
        )
    }

    /** 仅在拿到拍摄时间时给「五月」这类标签；无时间就空着，宁缺毋错。 */
    fun timeContextLabel(capturedAtMillis: Long?, zoneId: ZoneId = ZoneId.systemDefault()): String? {
        // A timestamp of zero or below is treated like a missing one, so the epoch instant never
        // produces a label.
        val value = capturedAtMillis?.takeIf { it > 0L } ?: return null
        // The month depends on zoneId, so an instant near midnight at the end of a month can give
        // different labels in different zones.
        val month = Instant.ofEpochMilli(value).atZone(zoneId).monthValue
        if (month !in 1..12) return null
        // Month 5 picks index 4 of the label array, then the month suffix is appended.
        return "${CHINESE_MONTH_LABELS[month - 1]}月"
    }

    /**
     * Puts the subject label, a middle dot and the tone label together, followed by a fixed tone
     * suffix.
     */
    private fun sceneSummary(affinity: SubjectClass, tone: ToneClass): String =
        "${affinity.displayCN}·${tone.displayCN}色调"

    /**
     * Twelve labels in calendar order, indexed by month minus one.
     */
    private val CHINESE_MONTH_LABELS = arrayOf(
        "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"
    )
}
