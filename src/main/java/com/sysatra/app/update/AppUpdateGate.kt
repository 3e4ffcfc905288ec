/*
 * Fetches the remote manifest and applies the update policy within one 8-second limit, then maps
 * the outcome to a check result. Only plain coroutine cancellation escapes to the caller.
 */
package com.sysatra.app.update

import com.sysatra.core.common.AppUpdatePolicy
import com.sysatra.core.common.AppUpdateRemote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * "要不要升级"的远端状态拉取 + 决策。远端来源由调用方注入,因此可被假源驱动、无网络单测。
 *
 * 设计不变量:超时与一般异常都落到 [AppUpdateCheckResult.Failed],这是一个 `return` 而非 throw;
 * 只有协程取消会继续上抛。
 */
object AppUpdateGate {

    /** 单次检查的截止时间(ms)。超出按 Failed 处理。 */
    const val TIMEOUT_MS: Long = 8_000L

    /**
     * 跑一次更新检查。
     *
     * @param localVersionCode 本机 versionCode。
     * @param fetch 远端清单来源。
     */
    suspend fun check(
        localVersionCode: Int,
        fetch: suspend () -> AppUpdateRemote,
    ): AppUpdateCheckResult {
        return try {
            // The limit covers both `fetch()` and `decide`.
            withTimeout(TIMEOUT_MS) {
                val remote = fetch()
                val decision = AppUpdatePolicy.decide(localVersionCode, remote)
                if (decision.needsUpdate) AppUpdateCheckResult.Update(decision) else AppUpdateCheckResult.UpToDate
            }
        } catch (_: TimeoutCancellationException) {
            // A timeout is itself a CancellationException, so this catch must come before that
            // one; otherwise timeouts would be rethrown.
            AppUpdateCheckResult.Failed
        } catch (e: CancellationException) {
            // 协程自然取消继续上抛,不把它当成"更新失败"。
            throw e
        } catch (_: Exception) {
            // Exceptions thrown by `decide` also end up here.
            AppUpdateCheckResult.Failed
        }
    }
}
