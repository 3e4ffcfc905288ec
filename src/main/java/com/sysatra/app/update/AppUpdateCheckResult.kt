package com.sysatra.app.update

import com.sysatra.core.common.AppUpdateDecision

/**
 * 入口层"有没有新版"判定,与下载/安装阶段正交(那边由 [AppUpdatePhase] 表达)。
 *
 * 只有 [Update] 携带升级所需的决策;[UpToDate] 与 [Failed] 用于区分"已是最新"与"暂时无法确认"。
 */
sealed interface AppUpdateCheckResult {
    /** 无需升级。 */
    data object UpToDate : AppUpdateCheckResult

    /** 有新版;[decision] 同时给出下载所需的 url/sha256/size。 */
    data class Update(val decision: AppUpdateDecision) : AppUpdateCheckResult

    /** 远端不可达/超时/检查出错。对用户等同"暂时无法确认"。 */
    data object Failed : AppUpdateCheckResult
}
