/*
 * Turns a photo batch's caption context and a topic into text: buildQuery returns a comma-joined
 * search query plus deduplicated mood tags, and buildPhotoContext returns labelled per-photo
 * lines. Both skip photos without vision data and drop blank fields and the literal "未知". The
 * methods share no state and can be called in any order.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext

object QuoteMatchQueryBuilder {
    /**
     * The cap applies after every source is collected, so publish lines and weather are the first
     * to drop when photos supply many fields.
     */
    private const val QUERY_MAX_PARTS = 12

    fun buildQuery(
        batchContext: PhotoBatchCaptionContext,
        topic: String,
    ): Pair<String, List<String>> {
        val parts = buildList {
            if (topic.isNotBlank()) {
                add(topic)
            }
            batchContext.photos.forEach { facts ->
                val vision = facts.vision ?: return@forEach
                val visionParts = listOf(
                    vision.scene,
                    vision.people,
                    vision.action,
                    vision.visibleObjects,
                    vision.locationVisual,
                    vision.color,
                    vision.style,
                    vision.season,
                ).filter { it.isNotBlank() && it != "未知" }
                addAll(visionParts)
                // Narrative is added only when it differs from every kept field, so no phrase
                // appears twice.
                if (vision.narrative.isNotBlank() && visionParts.none { it == vision.narrative }) {
                    add(vision.narrative)
                }
            }
            addAll(batchContext.publishContextLines)
            batchContext.environment?.weatherSummary?.let { weather ->
                if (weather.isNotBlank()) add(weather)
            }
        }.filter { it.isNotBlank() }.take(QUERY_MAX_PARTS)

        // Joined with a full-width comma; with no parts the query is an empty string.
        val query = parts.joinToString("，")

        // A set keeps first-seen order and drops repeats, so the same season on two photos gives
        // one tag.
        val moodTags = buildSet {
            batchContext.photos.forEach { facts ->
                val vision = facts.vision ?: return@forEach
                // Each field is split on full-width, ASCII and enumeration commas, so "a,b" yields
                // two tags.
                listOf(vision.mood, vision.season, vision.color, vision.style)
                    .flatMap { it.split("，", ",", "、") }
                    .map { it.trim() }
                    .filter { it.isNotBlank() && it != "未知" }
                    .forEach { add(it) }
            }
        }

        return query to moodTags.toList()
    }

    fun buildPhotoContext(batchContext: PhotoBatchCaptionContext, topic: String): String = buildList {
        if (topic.isNotBlank()) add("主题：$topic")
        batchContext.photos.forEachIndexed { index, facts ->
            val vision = facts.vision ?: return@forEachIndexed
            val parts = buildList {
                listOf(
                    "场景" to vision.scene,
                    "物体" to vision.visibleObjects,
                    "人物" to vision.people,
                    "动作" to vision.action,
                    "地点" to vision.locationVisual,
                    "情绪" to vision.mood,
                    "季节" to vision.season,
                    "颜色" to vision.color,
                    "风格" to vision.style,
                    "描述" to vision.narrative,
                ).forEach { (label, value) ->
                    if (value.isNotBlank() && value != "未知") add("$label：$value")
                }
            }
            if (parts.isNotEmpty()) {
                // Numbering uses the list index, so photos skipped for missing vision still
                // consume a number.
                val prefix = if (batchContext.photos.size > 1) "照片 ${index + 1}：" else "画面："
                add(prefix + parts.joinToString("；"))
            }
        }
    }.joinToString("\n")
}
