/*
 * Puts caption text on the system clipboard for pasting into a social app. Every path goes through
 * copy(text), which trims the text and refuses to write when nothing is left. The Boolean result
 * tells callers whether anything was copied. The kind-based overload picks which caption text to
 * copy.
 */
package com.sysatra.feature.socialpublish.delivery

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SocialDeliverPasteboard @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    enum class CopyKind {
        TITLE,
        BODY,
        FULL,
    }

    fun copy(text: String): Boolean {
        val trimmed = text.trim()
        // Blank input leaves the existing clipboard contents untouched.
        if (trimmed.isEmpty()) return false
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, trimmed))
        return true
    }

    /**
     * Tags are joined with single spaces; an empty list copies nothing and returns false.
     */
    fun copyHashtags(hashtags: List<String>): Boolean = copy(hashtags.joinToString(" "))

    fun copyDefaultForDeliver(
        caption: SocialDeliverCaption,
        platform: SocialPlatform,
    ): Boolean = copy(caption.defaultPasteboardText(platform))

    /**
     * BODY copies the same text as copyDefaultForDeliver.
     */
    fun copy(
        kind: CopyKind,
        caption: SocialDeliverCaption,
        platform: SocialPlatform,
    ): Boolean =
        when (kind) {
            CopyKind.TITLE -> copy(caption.shortTitle)
            CopyKind.BODY -> copy(caption.defaultPasteboardText(platform))
            CopyKind.FULL -> copy(caption.fullPasteboardText(platform))
        }

    private companion object {
        /**
         * The clip label is descriptive metadata attached to the clip, not the text that gets
         * pasted.
         */
        const val CLIP_LABEL = "SysaTra Social Caption"
    }
}
