package com.sysatra.core.common

import java.io.InputStream
import java.security.MessageDigest

/**
 * APK 完整性校验（纯函数，无 Android 依赖）：把下载流流式算 SHA-256（不整文件进内存），
 * 按小写 hex 与期望 sha256 比对。
 */
object AppUpdateDigest {
    private const val DEFAULT_BUFFER = 8192

    /** 流式读完 [input] 并算 SHA-256，返回小写 hex。 */
    fun sha256Hex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(DEFAULT_BUFFER)
        while (true) {
            val read = input.read(buf)
            if (read < 0) break
            // A read can return 0 before the end of the stream, so only a negative count ends the
            // loop.
            if (read > 0) md.update(buf, 0, read)
        }
        return md.digest().toHex()
    }

    /** 期望 sha256 与实测 [actualHex] 是否一致（忽略大小写；任一为空返回 false）。 */
    fun matches(actualHex: String, expectedHex: String): Boolean {
        val expected = expectedHex.trim()
        // A blank expected hash never matches, so a missing checksum cannot pass verification.
        if (expected.isEmpty()) return false
        return actualHex.equals(expected, ignoreCase = true)
    }

    /**
     * Masking with 0xff prints negative bytes as two digits, e.g. -1 → ff.
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
