/*
 * Callback that ignores its text and always returns null.
 */
package com.sysatra.feature.socialpublish.ui

/** 段落预览卡片的空回调，始终返回 null。 */
internal object LongformSegmentPreviewCardLambda : Function1<String?, Void?> {
    override fun invoke(text: String?): Void? = null
}
