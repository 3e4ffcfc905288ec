/*
 * Converts between float arrays and little-endian IEEE float32 byte arrays, so bytes written by
 * one function read back through the other.
 */
package com.sysatra.feature.socialpublish.domain

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 把 little-endian IEEE float32 字节还原成 FloatArray；缺失/为空/长度非4的倍数返回 null。 */
fun ByteArray?.toFloatArrayOrNull(): FloatArray? {
    val b = this ?: return null
    if (b.isEmpty() || b.size % 4 != 0) return null
    val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    // Each getFloat advances the buffer four bytes, so an 8-byte input fills two floats in order.
    return FloatArray(b.size / 4) { buf.getFloat() }
}

fun FloatArray.toLittleEndianBytes(): ByteArray {
    val buf = ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN)
    forEach { buf.putFloat(it) }
    return buf.array()
}
