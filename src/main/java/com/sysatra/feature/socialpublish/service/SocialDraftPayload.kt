/*
 * Wraps a list of local asset records as one draft payload.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.LocalAssetEntity

data class SocialDraftPayload(val records: List<LocalAssetEntity>)
