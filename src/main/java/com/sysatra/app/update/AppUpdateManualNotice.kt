/*
 * Gives the outcome of a manual check as one of two user notices.
 */
package com.sysatra.app.update

/**
 * 手动"检查更新"动作的结果提示。
 *
 * - [UpToDate]:已是最新。
 * - [Failed]:暂时无法确认更新,**不等于**已是最新。
 */
enum class AppUpdateManualNotice {
    UpToDate,
    Failed,
}
