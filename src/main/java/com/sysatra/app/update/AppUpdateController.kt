/*
 * Runs one update attempt: `start` launches a coroutine that downloads into the fixed storage
 * file, checks the archive's package name, then either offers an install or waits for permission,
 * and reports every step through `phase`. One `generation` counter is shared by all entry points,
 * and `publish` drops any phase from an older round. The install intent is handed out only through
 * a token: `offerInstall` sets it and `takeInstallIntent` consumes it.
 */
package com.sysatra.app.update

import android.content.Context
import android.content.Intent

import com.sysatra.core.common.AppUpdateDecision
import com.sysatra.core.network.AppUpdateDownloadFailure
import com.sysatra.core.network.AppUpdateDownloadResult
import com.sysatra.core.network.AppUpdateDownloader
import com.sysatra.core.network.markSkipAutoResume

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 拥有"下载 → 校验 → 交给系统安装器"全过程的控制器。
 *
 * - 用 [generation] 丢弃代际作废的异步回调,保证"取消"与"重新开始"不串台(取消 → 立刻重进,
 *   旧的下载回调不会覆盖新状态)。
 * - 取消后回到 [AppUpdatePhase.Idle];下载或校验失败落到 [AppUpdatePhase.Failed]。
 *
 * 本类不直接拉起安装器,而是通过 [takeInstallIntent] 把待发 Intent 交还调用方。
 */
class AppUpdateController(
    private val context: Context,
    private val downloader: AppUpdateDownloader = AppUpdateDownloader(),
) {
    /**
     * This is the single UI state. Coroutine writes go through `publish`, while `cancel`,
     * `retryInstall` and `markInstallFailed` write it directly without a generation check.
     */
    private val _phase = MutableStateFlow<AppUpdatePhase>(AppUpdatePhase.Idle)
    val phase: StateFlow<AppUpdatePhase> = _phase.asStateFlow()

    private var job: Job? = null

    /** 让飞行中的回调/旧作业失效的代号;每次新开一轮或取消都递增。 */
    private var generation: Int = 0

    /** 已下载并通过包名校验的 APK,供授权返回或重试安装时使用。 */
    private var apk: File? = null

    /** 待发安装意图的令牌;0 表示当前没有待发的安装意图。 */
    private var pendingInstallToken: Long = 0L

    /**
     * 启动一轮下载与安装流程。已有进行中的作业就直接返回(重复点击不并发下载)。
     * [decision.downloadable] 为假时不做任何事。
     */
    fun start(decision: AppUpdateDecision, scope: CoroutineScope) {
        // The method returns before `generation` is bumped, so a duplicate tap leaves the running
        // job's callbacks valid.
        val inFlight = job
        if (inFlight != null && inFlight.isActive) return
        if (!decision.downloadable) return

        // Every publish in this job carries `id`. A later `cancel` or `start` increments
        // `generation`, which turns this round's remaining callbacks into no-ops.
        val id = ++generation
        job = scope.launch {
            // A non-positive manifest size means "unknown". For example, `sizeBytes` 0 gives
            // `Downloading(0, null)`.
            val total = decision.sizeBytes.takeIf { it > 0L }
            publish(id, AppUpdatePhase.Downloading(bytes = 0L, total = total))

            // `cancel` marks this same path, so the download target and the skip-auto-resume mark
            // always refer to one file.
            val target = AppUpdateStorage.apkFile(context)
            val result = downloader.download(
                url = decision.downloadUrl,
                sha256 = decision.sha256,
                target = target,
            ) { downloaded, size ->
                // 下载端未给出总大小时退回清单值(仅当其为正数)。
                publish(id, AppUpdatePhase.Downloading(downloaded, size ?: decision.sizeBytes.takeIf { it > 0L }))
            }

            // 已被取消/发起了新一轮:丢弃其终态回调,绝不覆盖新状态。
            if (id != generation) return@launch

            when (result) {
                is AppUpdateDownloadResult.Success -> {
                    // 安装前对 APK 自身校验包名:包名不符就删除,绝不交给安装器。
                    if (!AppUpdateInstaller.archiveMatchesApp(context, result.file)) {
                        // The mismatched file is deleted and `apk` is never set, so the retry
                        // paths cannot pick it up.
                        result.file.delete()
                        publish(id, AppUpdatePhase.Failed(AppUpdateFailure.PackageMismatch))
                        return@launch
                    }
                    // `apk` is assigned only after the package check passes, so `retryInstall` and
                    // `onPermissionReturned` reuse verified files only.
                    apk = result.file
                    if (AppUpdateInstaller.canInstall(context)) {
                        offerInstall(id)
                    } else {
                        // 校验已过,只差系统授权:等用户从设置回来(onPermissionReturned)再装。
                        publish(id, AppUpdatePhase.NeedsInstallPermission)
                    }
                }
                is AppUpdateDownloadResult.Failure -> {
                    // Only a hash mismatch keeps its own reason; every other download failure is
                    // shown as Network.
                    val failure = when (result.reason) {
                        AppUpdateDownloadFailure.HashMismatch -> AppUpdateFailure.HashMismatch
                        else -> AppUpdateFailure.Network
                    }
                    publish(id, AppUpdatePhase.Failed(failure))
                }
            }
        }
    }

    /**
     * 用户取消 / 放弃本轮。立刻让进行中的下载与一切待处理回调失效,
     * 并把状态放回 [AppUpdatePhase.Idle]。
     */
    fun cancel() {
        // The phase is read before it is reset, because these two flags decide what cleanup
        // happens below.
        val wasDownloading = _phase.value is AppUpdatePhase.Downloading
        val hadInstallTask = _phase.value is AppUpdatePhase.ReadyToInstall ||
            _phase.value is AppUpdatePhase.NeedsInstallPermission

        // The counter is bumped before the job is cancelled, so a result that lands between the
        // two steps is already stale.
        generation++
        job?.cancel()
        job = null
        // Clearing the token to zero makes any token still held by the UI fail in
        // `takeInstallIntent`.
        pendingInstallToken = 0L

        // 正在下载时被主动取消:给目标文件打上"跳过自动续传"的标记。
        if (wasDownloading) markSkipAutoResume(AppUpdateStorage.apkFile(context))

        // 不处于待安装/待授权状态时,丢弃对已下载 APK 的引用。
        if (!hadInstallTask) {
            // In ReadyToInstall or NeedsInstallPermission the verified file is kept, so
            // `retryInstall` can offer it again without downloading.
            apk = null
        }
        _phase.value = AppUpdatePhase.Idle
    }

    /** 用户从系统设置回来:授权已放行且 APK 仍在就提供安装,否则不变。 */
    fun onPermissionReturned() {
        val installed = apk
        if (installed != null && installed.exists() && AppUpdateInstaller.canInstall(context)) {
            // The current generation is passed, so this publish is never dropped.
            offerInstall(generation)
        }
    }

    /** 重新提供安装(不重新下载);未授权时转到等待授权态。 */
    fun retryInstall() {
        // Without a verified file, or if the file has since been removed, nothing changes.
        val installed = apk ?: return
        if (!installed.exists()) return
        if (AppUpdateInstaller.canInstall(context)) {
            offerInstall(generation)
        } else {
            _phase.value = AppUpdatePhase.NeedsInstallPermission
        }
    }

    /**
     * 取出待发的安装意图。用 [token] 去重:令牌不符或已被取走时返回 null,
     * 防止重复拉起安装器。
     */
    fun takeInstallIntent(token: Long): Intent? {
        // For example, the UI receives ReadyToInstall(t). The first call with t returns the intent
        // and clears the token; a second call sees 0 ≠ t and gets null.
        if (token != pendingInstallToken) return null
        pendingInstallToken = 0L
        val installed = apk ?: return null
        return AppUpdateInstaller.installIntent(context, installed)
    }

    /** 未授权「安装未知应用」时,引导去对应的系统设置页。 */
    fun permissionSettingsIntent(): Intent = AppUpdateInstaller.permissionSettingsIntent(context)

    /** 落到可重试的安装失败态。 */
    fun markInstallFailed() {
        // `apk` is left as is, so `retryInstall` can offer the same file again.
        _phase.value = AppUpdatePhase.Failed(AppUpdateFailure.Install)
    }

    private fun offerInstall(id: Int) {
        // Each offer gets a fresh token, so the token from an earlier ReadyToInstall no longer
        // matches.
        val token = System.nanoTime().also { pendingInstallToken = it }
        publish(id, AppUpdatePhase.ReadyToInstall(token))
    }

    private fun publish(id: Int, phase: AppUpdatePhase) {
        if (id != generation) return
        _phase.value = phase
    }
}
