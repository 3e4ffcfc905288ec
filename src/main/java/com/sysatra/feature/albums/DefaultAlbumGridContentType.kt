/*
 * A content-type function that returns null for every item it gets.
 */
package com.sysatra.feature.albums

private object DefaultAlbumGridContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
