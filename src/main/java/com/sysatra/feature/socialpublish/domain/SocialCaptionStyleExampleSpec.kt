/*
 * Limits for style examples: a count of three and 150 characters each.
 */
package com.sysatra.feature.socialpublish.domain

object SocialCaptionStyleExampleSpec {
    const val MAX_EXAMPLES = 3
    const val MAX_EXAMPLE_CHARS = 150
}
