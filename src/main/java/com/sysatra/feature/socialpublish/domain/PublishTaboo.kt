/*
 * Content rules a post should avoid; kotlinx.serialization reads and writes each one by its
 * snake_case SerialName, not the constant name.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PublishTaboo {
    @SerialName("no_marketing")
    NO_MARKETING,

    @SerialName("no_hashtag_spam")
    NO_HASHTAG_SPAM,

    @SerialName("no_exaggeration")
    NO_EXAGGERATION,

    @SerialName("no_full_names")
    NO_FULL_NAMES,
}
