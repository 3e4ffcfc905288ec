package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** Puste ciało JSON. */
@Serializable
object EmptyJsonBody
