/*
 * Sets whether the selection-mode bottom bar places its actions side by side or stacked.
 */
package com.sysatra.feature.common

enum class PhotoGridSelectionBottomLayout {
    Horizontal,
    /** 纵向堆叠。 */
    Stacked,
}
