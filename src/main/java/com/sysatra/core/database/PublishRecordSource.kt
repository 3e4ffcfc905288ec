/*
 * String constants stored in source_raw to record how a published record was created.
 */
package com.sysatra.core.database

/** Provenance for [PublishedRecordEntity.sourceRaw]. */
object PublishRecordSource {
    const val APP_DRAFT = "app_draft"
    const val IMPORTED_SCREENSHOT = "imported_screenshot"
    const val VARIANT_SELECTION = "variant_selection"
}
