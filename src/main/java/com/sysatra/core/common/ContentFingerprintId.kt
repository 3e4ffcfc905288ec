package com.sysatra.core.common

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * 照片内容级 UUID v5。
 *
 * 算法（UUID v5）：
 *  1. 用 SHA-1 计算 `namespace || NAME` 的哈希。
 *  2. 把第 6 字节 (`bytes[6]`) 的高 4 位设成 `0x5` (版本号)。
 *  3. 把第 8 字节 (`bytes[8]`) 的高 2 位设成 `0b10` (variant)。
 *  4. 取前 16 字节按 big-endian 解析为 UUID `UUID(msb, lsb)`。
 *
 * 使用的 NAME：
 *  - `sha256:<digest>`：内容 digest 存在时（去空白、转小写）。
 *  - `local:<localAssetId>`：内容 digest 缺失时的兜底。
 */
object ContentFingerprintId {
    /** `"sha256:"` 前缀：有内容 digest 时使用。 */
    const val CONTENT_DIGEST_PREFIX = "sha256:"

    /** `"local:"` 前缀：缺少内容 digest 时，用本地 asset id 兜底。 */
    const val LOCAL_FALLBACK_PREFIX = "local:"

    /** UUID v5 namespace. */
    val namespace: UUID = UUID.fromString("")

    /**
     * 计算稳定的内容 fingerprint，返回小写 UUID 字符串。
     *
     * @param contentDigest 优先使用的内容 digest。
     * @param localAssetId 内容 digest 缺失时使用的本地 asset id。
     */
    fun compute(contentDigest: String?, localAssetId: String): String {
        val normalizedDigest = contentDigest?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val name = if (normalizedDigest != null) {
            CONTENT_DIGEST_PREFIX + normalizedDigest
        } else {
            LOCAL_FALLBACK_PREFIX + localAssetId
        }
        return uuidV5(namespace, name).toString().lowercase()
    }

    /**
     * UUID v5：SHA-1(namespace || name)，再设置版本与变体位，按 big-endian 读出 16 字节。
     */
    fun uuidV5(namespace: UUID, name: String): UUID {
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update(uuidToBytes(namespace))
        digest.update(name.toByteArray(Charsets.UTF_8))
        val bytes = digest.digest()

        // bytes[6] high 4 bits = version 5; bytes[8] high 2 bits = variant 0b10.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()

        var msb = 0L
        var lsb = 0L
        for (i in 0 until 8) msb = (msb shl 8) or (bytes[i].toLong() and 0xffL)
        for (i in 8 until 16) lsb = (lsb shl 8) or (bytes[i].toLong() and 0xffL)
        return UUID(msb, lsb)
    }

    private fun uuidToBytes(uuid: UUID): ByteArray {
        val buffer = ByteBuffer.allocate(16)
        buffer.putLong(uuid.mostSignificantBits)
        buffer.putLong(uuid.leastSignificantBits)
        return buffer.array()
    }
}
