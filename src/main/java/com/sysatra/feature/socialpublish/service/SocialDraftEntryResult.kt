/*
 * Holds a nullable draft payload and an optional toast resource. formattedToast returns null
 * without a resource and passes the count as a format argument only when one is set.
 */
package com.sysatra.feature.socialpublish.service

import android.content.res.Resources

/**
 * 草稿入口的产出：载荷与可选的入口提示。
 */
data class SocialDraftEntryResult(
    val payload: SocialDraftPayload?,
    val entryToastRes: Int? = null,
    val entryToastCount: Int? = null,
) {
    fun formattedToast(res: Resources): String? {
        val resId = entryToastRes ?: return null
        return entryToastCount?.let { res.getString(resId, it) } ?: res.getString(resId)
    }
}
