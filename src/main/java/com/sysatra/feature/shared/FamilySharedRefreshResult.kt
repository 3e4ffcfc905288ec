/*
 * Pairs refreshed shared-person entries with a people list that may be absent (null).
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.PersonDto

data class FamilySharedRefreshResult(
    val entries: List<FamilySharedPersonEntry>,
    val people: List<PersonDto>? = null,
)
