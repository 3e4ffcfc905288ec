/*
 * Three aspect-ratio classes, each carrying a Chinese display label.
 */
package com.sysatra.feature.socialpublish.domain

/** 宽高比分类 */
enum class AspectClass(val displayCN: String) {
    PORTRAIT("竖图"),
    SQUARE("方图"),
    LANDSCAPE("横图"),
}
