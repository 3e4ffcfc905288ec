/*
 * Reads hidden media ids from the local asset store as a set of decimal strings.
 */
package com.sysatra.feature.socialpublish.ui

private suspend fun selectMemoirPhotoCapHidden(model: SocialDraftEntryViewModel): Set<String> = model.database.localAssetDao().getHiddenMediaIds().map { it.toLong().toString() }.toSet()
