/*
 * Callback that ignores its text and always returns null.
 */
package com.sysatra.feature.socialpublish.ui

/** 段落复制内容的空回调，始终返回 null。 */
internal object LongformSegmentCopyContentLambda : Function1<String?, Void?> {
    override fun invoke(text: String?): Void? = null
}
