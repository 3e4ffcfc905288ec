package com.sysatra.feature.socialpublish.ui

/** Test tags of the publish screens. */
object SocialPublishUiTestTags {
    const val PUBLISH_PLACEHOLDER = "publish_placeholder"
}
