/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.sysatra.feature.wishlist

private object WishlistExportAdjustSheetNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
