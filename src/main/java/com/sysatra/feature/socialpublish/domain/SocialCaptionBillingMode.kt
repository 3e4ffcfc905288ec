/*
 * Billing modes with wire strings; FRESH_VL_BATCH's wire value is fresh_vl, not its name.
 */
package com.sysatra.feature.socialpublish.domain

enum class SocialCaptionBillingMode(val wireValue: String) {
    FLAT_JOB("flat_job"),
    FRESH_VL_BATCH("fresh_vl"),
    REGENERATION("regeneration"),
}
