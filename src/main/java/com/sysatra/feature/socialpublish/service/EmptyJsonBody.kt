package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.Serializable

/** Explicit empty JSON object for bodies without parameters. */
@Serializable
object EmptyJsonBody
