/*
 * Carries the strings and QR-code switch for a branded memoir export; the companion's content
 * factory copies its arguments straight into the matching fields.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoirExportBranding(
    val byline: String?,
    val wordmark: String,
    val tagline: String,
    val qrCaption: String,
    val storeHint: String,
    val showsQrCode: Boolean,
) {
    companion object {
        /**
         * The QR payload is one fixed value on the companion, shared by every instance rather than
         * stored per export.
         */
        val QR_PAYLOAD: String = "https://photo-app.example/download.html"

        /**
         * showsQrCode defaults to true, so callers must pass false explicitly to leave the QR code
         * out.
         */
        fun content(
            authorName: String?,
            wordmark: String,
            tagline: String,
            qrCaption: String,
            storeHint: String,
            byline: String?,
            showsQrCode: Boolean = true
        ): MemoirExportBranding {
            return MemoirExportBranding(
                byline = byline,
                wordmark = wordmark,
                tagline = tagline,
                qrCaption = qrCaption,
                storeHint = storeHint,
                showsQrCode = showsQrCode
            )
        }
    }
}
