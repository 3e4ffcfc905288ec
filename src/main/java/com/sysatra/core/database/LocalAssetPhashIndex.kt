/*
 * Pairs a media id with a nullable pHash string.
 */
package com.sysatra.core.database

data class LocalAssetPhashIndex(val mediaId: Long, val pHash: String?)
