package com.sysatra.feature.albums

/** 编辑智能规则页步骤。 */
/** 与 [CreateSmartAlbumStep] 枚举值 1:1。 */
internal enum class EditSmartAlbumRuleStep { Describe, Parsing, Confirm, Saving }
