/*
 * Suspending source of a content digest for one local asset record.
 */
package com.sysatra.feature.shared

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.common.ContentDigestResult

interface ContentDigestProvider {
    suspend fun digest(record: LocalAssetEntity): ContentDigestResult
}
