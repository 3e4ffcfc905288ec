/*
 * Holds the naming rules for the pending-publish album: its title, its MediaStore relative path,
 * and file names prefixed with a one-based order index.
 */
package com.sysatra.feature.socialpublish.delivery

object SocialPendingAlbumSpec {
    const val ORDER_FILE_NAME_SEPARATOR: String = "_"
    const val ORDER_INDEX_WIDTH: Int = 2
    val albumTitle: String
        get() = "PicShelf 待发布"
    val userVisibleAlbumName: String
        get() = albumTitle
    /** MediaStore 相对路径：`Pictures/` + [albumTitle]。 */
    private const val MEDIA_STORE_PARENT = "Pictures"
    val mediaStoreRelativePath: String get() = "$MEDIA_STORE_PARENT/$albumTitle"

    /**
     * 有序写入时的创建时间步长（毫秒）。
     */
    const val ORDERED_CREATION_DATE_STEP_MS: Long = 1_000L

    /**
     * padStart only adds zeros, so 3 gives "03" while 123 stays "123".
     */
    fun orderIndexLabel(oneBasedIndex: Int): String =
        oneBasedIndex.toString().padStart(ORDER_INDEX_WIDTH, '0')

    /**
     * For example, 3 and "IMG_1" give "03_IMG_1".
     */
    fun orderedResourceBaseName(oneBasedIndex: Int, originalBaseName: String): String =
        orderIndexLabel(oneBasedIndex) + ORDER_FILE_NAME_SEPARATOR + originalBaseName
}
