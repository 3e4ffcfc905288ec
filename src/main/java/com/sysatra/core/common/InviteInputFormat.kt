/*
 * Normalizes invite input by removing spaces and uppercasing, groups it with spaces for display,
 * and maps cursor offsets between compact and grouped text by counting non-space characters.
 */
package com.sysatra.core.common

object InviteInputFormat {
    fun normalized(value: String): String =
        value.replace(" ", "").uppercase()

    fun formatFamilyCode(code: String): String {
        val compact = code.replace(" ", "")
        // For example, 'AB12345678' becomes 'AB 1234 5678'. Codes under 8 characters are returned
        // compact.
        if (compact.length < 8) return compact
        return "${compact.take(2)} ${compact.drop(2).take(4)} ${compact.drop(6)}"
    }

    fun formatAlbumToken(token: String): String {
        val compact = token.replace(" ", "")
        // For example, 'ABCD12' becomes 'ABCD 12'.
        if (compact.length < 6) return compact
        return "${compact.take(4)} ${compact.drop(4)}"
    }

    fun formatInviteInput(value: String): String {
        val compact = normalized(value)
        return if (compact.startsWith("") || compact.startsWith("")) {
            formatFamilyCode(compact)
        } else {
            formatAlbumToken(compact)
        }
    }

    fun originalToTransformed(originalOffset: Int, formatted: String): Int {
        val visibleCount = formatted.count { it != ' ' }
        // Offsets past the last visible character land at the end. For example, offset 3 in 'AB
        // 1234' returns index 4, the '2'.
        val target = originalOffset.coerceIn(0, visibleCount)
        var visible = 0
        // 返回第 target 个非空格字符在格式化文本中的位置
        for ((index, ch) in formatted.withIndex()) {
            if (ch != ' ') {
                if (visible == target) return index
                visible += 1
            }
        }
        return formatted.length
    }

    fun transformedToOriginal(transformedOffset: Int, formatted: String): Int {
        val limit = transformedOffset.coerceIn(0, formatted.length)
        // Counts the non-space characters before the offset. For example, offset 3 in 'AB 1234'
        // maps back to 2.
        return formatted.take(limit).count { it != ' ' }
    }
}
