/*
 * Serializable wrapper holding a longform outline's chapters in list order.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
data class LongformChapterOutline(val chapters: List<LongformChapterSpec>)
