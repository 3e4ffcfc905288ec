package com.sysatra.core.datastore

/**
 * 记录会话被清掉的关键事件：时间 + 原因 + 详情 + 用户 id。
 * 写 `android.util.Log` 之外再写一份到 DataStore，确保跨进程重启也能看到"上次发生过什么"。
 */
data class AuthSessionClearEvent(
    val atEpochMs: Long,
    val reason: String,
    val detail: String,
    val userId: String,
)
