/*
 * Chinese UI strings for the person share album dialog, plus a formatter for threshold options;
 * for example, cooccurrenceOption(2) returns "至少 2人".
 */
package com.sysatra.feature.albums

/** 人物分享相册 / 本地人物选图对话框文案。 */
object PersonShareCopy {
    const val CREATE_MENU_ENTRY = "人物分享相册"
    const val CREATE_TITLE = "人物分享相册"
    const val CONFIRM = "创建并邀请"
    const val PEOPLE_LABEL = "选择人物"
    const val COOCCURRENCE_LABEL = "照片至少包含"
    const val PEOPLE_EMPTY = "请先在「人物」中为朋友命名"
    const val FOOTNOTE = "本地人脸仅用于选图，不会分享人脸数据。创建后请私发邀请链接给对方。"

    fun cooccurrenceOption(count: Int): String =
        "至少 ${count}人"
}
