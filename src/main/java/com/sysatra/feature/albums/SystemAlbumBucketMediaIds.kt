package com.sysatra.feature.albums

/**
 * The interface sets no rule on result order or on an unknown bucket id.
 */
interface SystemAlbumBucketMediaIds {
    /** Media ids of the items in the bucket [bucketId]. */
    fun mediaIdsInBucket(bucketId: String): List<Long>
}
