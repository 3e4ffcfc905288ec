/*
 * Packs floats into a direct native-order buffer of 4 bytes each, rewound to position 0 so an
 * interpreter can read it.
 */
@file:JvmName("TfliteRunnerKt")

package com.sysatra.ml.mobileclip

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun floatArrayToByteBuffer(values: FloatArray): ByteBuffer {
    val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
    values.forEach { buffer.putFloat(it) }
    buffer.rewind()
    return buffer
}
