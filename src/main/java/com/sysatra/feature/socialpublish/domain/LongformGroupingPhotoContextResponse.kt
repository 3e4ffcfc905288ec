package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/**
 * One entry of a grouping extract response's photo contexts. Nothing reads their fields, so none
 * are decoded.
 */
@Serializable
class LongformGroupingPhotoContextResponse
