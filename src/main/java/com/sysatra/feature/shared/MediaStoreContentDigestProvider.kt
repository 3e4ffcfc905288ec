/*
 * Adapts ContentDigestProvider to MediaStoreContentDigest by parsing the record's stored uri
 * string and digesting it with the application context.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.net.Uri
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.common.ContentDigestResult
import com.sysatra.feature.common.MediaStoreContentDigest
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MediaStoreContentDigestProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) : ContentDigestProvider {
    /**
     * Only the record's uri affects the digest.
     */
    override suspend fun digest(record: LocalAssetEntity): ContentDigestResult =
        MediaStoreContentDigest.digest(context, Uri.parse(record.uri))
}
