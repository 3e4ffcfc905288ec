/*
 * Reads and writes a small JSON form of vision labels by scanning characters, without a JSON
 * library. decodeLabels checks the outer brackets, then uses the object parser if the first
 * element starts with '{', or otherwise the legacy string parser, which gives each id a confidence
 * of 1.0. encode writes "id" before "confidence", which is the key order the object parser
 * searches in. Malformed input yields an empty list or the labels read so far, not an exception.
 */
package com.sysatra.feature.timeline

/** 视觉标签 JSON 编解码：支持对象数组及遗留 `["a","b"]` 字符串数组。 */
object VisionTopLabelsDecoder {

    fun decodeLabels(json: String?): List<VisionSceneLabel> {
        if (json.isNullOrBlank()) return emptyList()
        val trimmed = json.trim()
        // Anything not wrapped in square brackets, such as a bare object, decodes to an empty
        // list.
        if (!trimmed.startsWith('[') || !trimmed.endsWith(']')) return emptyList()
        val inner = trimmed.drop(1).dropLast(1).trim()
        if (inner.isBlank()) return emptyList()
        // Only the first element picks the format, so one parser reads the whole array.
        if (inner.startsWith('{')) {
            return parseObjectElements(inner)
        }
        return parseLegacyQuotedElements(inner).map { VisionSceneLabel(id = it, confidence = 1.0) }
    }

    fun decodeIDs(json: String?): List<String> = decodeLabels(json).map { it.id }

    fun encode(labels: List<VisionSceneLabel>): String =
        labels.joinToString(prefix = "[", postfix = "]", separator = ",") { label ->
            "{\"id\":${quote(label.id)},\"confidence\":${label.confidence}}"
        }

    /**
     * For each element it searches for the "id" key from the cursor, then for "confidence" after
     * the id value. It stops at the first element that fails and returns the labels read before
     * it.
     */
    private fun parseObjectElements(body: String): List<VisionSceneLabel> {
        val out = mutableListOf<VisionSceneLabel>()
        var index = 0
        while (index < body.length) {
            while (index < body.length && (body[index].isWhitespace() || body[index] == ',')) {
                index++
            }
            if (index >= body.length || body[index] != '{') break
            index++
            val idStart = readJsonStringValue(body, index, "id") ?: return out
            index = idStart.second
            val confStart = readJsonNumberValue(body, index, "confidence") ?: return out
            index = confStart.second
            out.add(VisionSceneLabel(id = idStart.first, confidence = confStart.first))
            while (index < body.length && body[index].isWhitespace()) index++
            if (index < body.length && body[index] == '}') index++
        }
        return out
    }

    /**
     * Returns the value and the index just past its closing quote. A backslash is dropped and the
     * next character is kept as is, so \" gives a quote. It returns null if the key, the colon or
     * the opening quote is missing, or if the string never ends.
     */
    private fun readJsonStringValue(body: String, startIndex: Int, key: String): Pair<String, Int>? {
        val keyMarker = "\"$key\""
        val keyStart = body.indexOf(keyMarker, startIndex)
        if (keyStart < 0) return null
        var cursor = keyStart + keyMarker.length
        while (cursor < body.length && body[cursor].isWhitespace()) cursor++
        if (cursor >= body.length || body[cursor] != ':') return null
        cursor++
        while (cursor < body.length && body[cursor].isWhitespace()) cursor++
        if (cursor >= body.length || body[cursor] != '"') return null
        cursor++
        val valueBuilder = StringBuilder()
        while (cursor < body.length) {
            val ch = body[cursor]
            if (ch == '\\') {
                if (cursor + 1 < body.length) {
                    valueBuilder.append(body[cursor + 1])
                    cursor += 2
                } else {
                    cursor++
                }
                continue
            }
            if (ch == '"') {
                return valueBuilder.toString() to (cursor + 1)
            }
            valueBuilder.append(ch)
            cursor++
        }
        return null
    }

    private fun readJsonNumberValue(body: String, startIndex: Int, key: String): Pair<Double, Int>? {
        val keyMarker = "\"$key\""
        val keyStart = body.indexOf(keyMarker, startIndex)
        if (keyStart < 0) return null
        var cursor = keyStart + keyMarker.length
        while (cursor < body.length && body[cursor].isWhitespace()) cursor++
        if (cursor >= body.length || body[cursor] != ':') return null
        cursor++
        while (cursor < body.length && body[cursor].isWhitespace()) cursor++
        val numStart = cursor
        while (cursor < body.length && (body[cursor].isDigit() || body[cursor] == '.')) {
            cursor++
        }
        if (numStart == cursor) return null
        val value = body.substring(numStart, cursor).toDoubleOrNull() ?: return null
        return value to cursor
    }

    private fun parseLegacyQuotedElements(body: String): List<String> = parseQuotedElements(body)

    /**
     * Reads quoted strings separated by commas or whitespace, unescaping the same way as
     * readJsonStringValue. Empty strings are skipped, and scanning stops at the first element that
     * does not start with a quote.
     */
    private fun parseQuotedElements(body: String): List<String> {
        val out = mutableListOf<String>()
        var index = 0
        while (index < body.length) {
            while (index < body.length && (body[index].isWhitespace() || body[index] == ',')) {
                index++
            }
            if (index >= body.length || body[index] != '"') break
            index++
            val sb = StringBuilder()
            while (index < body.length) {
                val ch = body[index]
                when {
                    ch == '\\' -> {
                        if (index + 1 < body.length) {
                            sb.append(body[index + 1])
                            index += 2
                        } else {
                            index++
                        }
                    }
                    ch == '"' -> {
                        index++
                        if (sb.isNotEmpty()) out.add(sb.toString())
                        break
                    }
                    else -> {
                        sb.append(ch)
                        index++
                    }
                }
            }
        }
        return out
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * for example, a"b becomes "a\"b".
     */
    private fun quote(value: String): String =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    private fun unescape(value: String): String =
        value.replace("\\\"", "\"").replace("\\\\", "\\")
}
