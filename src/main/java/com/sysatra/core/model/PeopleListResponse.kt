/*
 * Wraps a list of PersonDto entries in one serializable object.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization writes the list under a "people" key.
 */
@Serializable
data class PeopleListResponse(val people: List<PersonDto>)
