package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * verdict 文件的构造 / 解码 / 归并规则。
 */
object StyleSampleVerdictCodec {
    /** 文件 schema：JSON 顶层 `{"revision": N, "items": {"<key>": "<wire>", ...}}`。 */
    @Serializable
    private data class FileBody(
        val revision: Int,
        val items: Map<String, String>,
    )

    /**
     * Unknown extra fields are ignored, so newer files still decode instead of falling back to
     * empty.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 解析文件文本。返回 `key → verdict` Map。
     *
     * - 空白字符串 / JSON 解析失败 → 返回空 Map。
     * - 未识别的 verdict value → 跳过该条而非整体 fail。
     * - 顶层 revision 与调用方传入的 revision 不一致 → 返回空 Map。
     */
    fun decode(text: String, revision: Int): Map<String, StyleSampleScreenshotPlacement> {
        if (text.isBlank()) return emptyMap()
        // Any parse failure, including a missing revision or items, yields an empty map rather
        // than throwing.
        val body =
            runCatching { json.decodeFromString<FileBody>(text) }.getOrNull() ?: return emptyMap()
        // A revision mismatch drops every stored verdict, so bumping the revision invalidates old
        // files wholesale.
        if (body.revision != revision) return emptyMap()
        return body.items.mapNotNull { (key, wire) ->
            StyleSampleScreenshotPlacement.fromWire(wire)?.let { key to it }
        }.toMap()
    }

    /** 构造一份新的 verdict 文件 JSON 文本。 */
    fun encode(
        revision: Int,
        items: Map<String, StyleSampleScreenshotPlacement>,
    ): String = json.encodeToString(
        FileBody(
            revision = revision,
            items = items.mapValues { (_, placement) -> placement.wire },
        ),
    )

    /**
     * 归并 verdict 的强弱规则（`include > exclude > uncertain`）。
     */
    fun stronger(
        current: StyleSampleScreenshotPlacement?,
        incoming: StyleSampleScreenshotPlacement,
    ): StyleSampleScreenshotPlacement = when {
        // INCLUDE is checked first so it beats EXCLUDE; null current plus UNCERTAIN incoming
        // yields UNCERTAIN.
        current == StyleSampleScreenshotPlacement.INCLUDE || incoming == StyleSampleScreenshotPlacement.INCLUDE ->
            StyleSampleScreenshotPlacement.INCLUDE
        current == StyleSampleScreenshotPlacement.EXCLUDE || incoming == StyleSampleScreenshotPlacement.EXCLUDE ->
            StyleSampleScreenshotPlacement.EXCLUDE
        else -> StyleSampleScreenshotPlacement.UNCERTAIN
    }
}
