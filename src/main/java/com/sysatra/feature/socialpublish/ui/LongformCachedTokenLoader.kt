/*
 * Suspends through the session restore before reading the token, so the two steps always run in
 * that order.
 */
package com.sysatra.feature.socialpublish.ui

/**
 * 恢复会话后读取 Access Token，缺失时返回空字符串。
 */
internal suspend fun loadLongformCachedToken(model: SocialDraftEntryViewModel): String {
    model.repository.restoreSession()
    return model.tokenStore.getAccessToken().orEmpty()
}
