/*
 * Callback that ignores its text and always returns null.
 */
package com.sysatra.feature.socialpublish.ui

/** 段落复制面板的空回调，始终返回 null。 */
internal object LongformSegmentCopySheetLambda : Function1<String?, Void?> {
    override fun invoke(text: String?): Void? = null
}
