package com.sysatra.feature.socialpublish.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Puts a long-form article's markdown, or a link, on the system clipboard. */
object LongformClipboard {
    private const val MARKDOWN_LABEL = "longform-markdown"

    fun copyMarkdown(context: Context, markdown: String) {
        copyText(context = context, text = markdown, label = MARKDOWN_LABEL)
    }

    fun copyText(context: Context, text: String, label: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** The clipboard's current text, or null when it can't be read. */
    fun readPrimaryClipText(context: Context): String? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
    }
}
