/*
 * Holds fixed labels for the album-creation menu and titles, plus a resource id for the default
 * smart-album title.
 */
package com.sysatra.feature.albums

/** 相册创建相关用户可见文案 */
object AlbumCreateCopy {
    const val MANUAL_CREATE_TITLE = "新建相册"
    const val DEFAULT_SMART_ALBUM_TITLE = "新相册"

    const val CREATE_MENU_TITLE = "新建相册"
    const val CREATE_MENU_EVENT = "活动相册"
    const val CREATE_MENU_PERSON_SHARE = "人物分享相册"
    const val CREATE_MENU_AI_THEME = "AI 主题相册"
    const val CREATE_MENU_SUBTITLE = "AI 主题相册按描述自动匹配；新建相册为空，创建后可添加照片"
    /**
     * The message is an alias of the subtitle, so editing the subtitle changes both.
     */
    const val CREATE_MENU_MESSAGE = CREATE_MENU_SUBTITLE
    const val CREATE_MENU_MANUAL = "新建相册"
    const val CREATE_MENU_IMPORT_SYSTEM = "从系统相簿导入"
    const val CREATE_MENU_CANCEL = "取消"

    const val CREATE_MENU_SMART_ENTRY = CREATE_MENU_AI_THEME

    /**
     * Returns an id, not text, so it must be resolved against resources.
     */
    fun defaultSmartAlbumTitleRes(): Int = R.string.albums_new_album
}
