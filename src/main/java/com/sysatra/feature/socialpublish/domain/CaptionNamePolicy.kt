/*
 * Two-valued naming switch for captions, serialized with kotlinx.serialization under the
 * snake_case names in its SerialName annotations.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * 标题/标签里是否可出现人名。
 * - [OMIT_ALL]：不在文案中点名。
 * - [USE_NAMES]：可在文案中点名。
 */
@Serializable
enum class CaptionNamePolicy {
    @SerialName("omit_all")
    OMIT_ALL,

    @SerialName("use_names")
    USE_NAMES,
}
