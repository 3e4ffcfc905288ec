package com.sysatra.feature.socialpublish.service

/** Debug log body preview limit when decode fails. */
private object ArticleDraftDecodeSpec {
    /**
     * A 2,000-byte body previews as its first 512 bytes.
     */
    const val LOG_BODY_PREVIEW_MAX_BYTES = 512
}
