/*
 * Holds a cache schema version and an hour value, private here.
 */
package com.sysatra.feature.socialpublish.service

/**
 * 弱连接建议存储的常量（内部）。
 */
private object SocialPublishWeakSuggestStoreSpec {
    const val CACHE_SCHEMA_VERSION: Int = 2
    const val CLEAR_DISMISS_HOUR_END: Int = 1
}
