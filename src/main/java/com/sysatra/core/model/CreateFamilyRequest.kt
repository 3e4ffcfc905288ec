/*
 * Serializable request body that carries only the name for a new family.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFamilyRequest(val name: String)
