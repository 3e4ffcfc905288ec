/*
 * Looks up local asset records for photo refs, keyed by media id.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.LocalAssetEntity

/**
 * Non-numeric or unknown refs are dropped, and keys are re-stringified ids, so ref "007" ends up
 * keyed as "7".
 */
private suspend fun replaceOrderedRefsById(
    refs: List<String>,
    model: SocialDraftEntryViewModel,
): Map<String, LocalAssetEntity> = refs.mapNotNull { refId ->
    refId.toLongOrNull()?.let { model.database.localAssetDao().getById(it) }
}.associateBy { it.mediaId.toString() }
