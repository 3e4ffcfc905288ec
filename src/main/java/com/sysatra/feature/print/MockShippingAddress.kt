/*
 * Holds a shipping address as three strings that default to empty, and isComplete needs all three
 * to be non-blank.
 */
package com.sysatra.feature.print

data class MockShippingAddress(
    val recipientName: String = "",
    val phone: String = "",
    val oneLine: String = ""
) {
    val isComplete: Boolean
        get() = recipientName.isNotBlank() && phone.isNotBlank() && oneLine.isNotBlank()

    companion object {
        // Returns an instance with every field filled, so its isComplete is true.
        fun default(): MockShippingAddress = MockShippingAddress(
            recipientName = "张三",
            phone = "138****8888",
            oneLine = "广东省广州市天河区体育东路 114 号"
        )
    }
}
