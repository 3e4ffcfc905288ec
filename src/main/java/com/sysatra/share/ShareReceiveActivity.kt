/*
 * Takes a share intent, gathers its non-blank stream URIs, writes one outbox file per URI and
 * finishes straight away. PrintSurfaceFeature decides whether every URI goes to the print queue or
 * every one to caption drafts.
 */
package com.sysatra.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.sysatra.core.common.PrintSurfaceFeature

/** Nhận ACTION_SEND(_MULTIPLE) từ app ngoài và queue outbox. */
class ShareReceiveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The writer holds no state, so a directly built instance writes the same files as an
        // injected one.
        val writer = ShareOutboxWriter()
        val uris = collectUris()
        if (PrintSurfaceFeature.isEnabled()) {
            for (uri in uris) {
                writer.writePrintQueueOutbox(this, uri)
            }
        } else {
            for (uri in uris) {
                writer.writeCaptionOutbox(this, uri)
            }
        }
        finish()
    }

    private fun collectUris(): List<String> =
        when (intent?.action) {
            // A single share prefers the Uri extra and falls back to a string extra; listOfNotNull
            // yields an empty list when neither exists.
            Intent.ACTION_SEND -> listOfNotNull(extraStreamUri()?.toString() ?: intent.getStringExtra(Intent.EXTRA_STREAM))
            // A missing list gives an empty result, so nothing is written before finish.
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.map { it.toString() } ?: emptyList()
            else -> emptyList()
        }.filter { it.isNotBlank() }

    private fun extraStreamUri(): Uri? =
        intent.getParcelableExtra(Intent.EXTRA_STREAM)
}
