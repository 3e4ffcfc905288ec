/*
 * Four fixed values naming why a style sample is excluded.
 */
package com.sysatra.feature.socialpublish.domain

enum class StyleSampleExcludeReason {
    LOGISTICS,
    PAYMENT,
    VERIFICATION_CODE,
    OWN_APP,
}
