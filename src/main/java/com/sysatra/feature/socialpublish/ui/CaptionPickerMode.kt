package com.sysatra.feature.socialpublish.ui

/** Caption 选取方式：AI 生成或匹配语录。 */
internal enum class CaptionPickerMode { AI_GENERATE, QUOTE_MATCH }
