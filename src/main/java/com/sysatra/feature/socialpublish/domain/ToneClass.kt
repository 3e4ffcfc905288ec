/*
 * Four fixed colour-tone categories, each paired with its Chinese display label.
 */
package com.sysatra.feature.socialpublish.domain

// 1 词色调的封闭分类；displayCN 为中文展示名。
enum class ToneClass(val displayCN: String) {
    LIGHT("明亮"),
    DARK("暗调"),
    VIVID("鲜艳"),
    MUTED("柔和"),
}
