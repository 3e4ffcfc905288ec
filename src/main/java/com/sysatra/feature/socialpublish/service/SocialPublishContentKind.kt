package com.sysatra.feature.socialpublish.service

/**
 * Content-kind value excluded from the social-publish photo picker.
 */
object SocialPublishContentKind {
    /**
     * Must stay lowercase: the picker compares it against lowercased contentKindRaw.
     */
    const val VIDEO: String = "video"
}
