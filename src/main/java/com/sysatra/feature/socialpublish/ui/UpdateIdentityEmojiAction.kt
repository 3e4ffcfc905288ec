/*
 * Function value passing each emoji to the view model's updateIdentityEmoji.
 */
package com.sysatra.feature.socialpublish.ui

private class UpdateIdentityEmojiAction(private val receiver: PublishContextEditorViewModel) :
    (String) -> Unit {
  override fun invoke(emoji: String): Unit = receiver.updateIdentityEmoji(emoji)
}
