/*
 * Shares locally stored images to Douyin by exporting each local id to a JPEG in the cache
 * directory and turning the files into FileProvider content URIs that the Douyin packages may
 * read. shareImages runs that export on the IO dispatcher, then moves to the main thread to find
 * an Activity, check what the installed Douyin build supports, and build an SDK share request. The
 * suspended continuation is registered with DouyinShareCallbackDispatcher before the share is
 * invoked, and is resumed later through that dispatcher. Any failure message the dispatcher holds
 * is read back separately through consumeLastShareFailureMessage.
 */
package com.sysatra.app.douyin

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.sysatra.app.douyinapi.DouYinEntryActivity
import com.sysatra.core.common.Config
import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.socialpublish.delivery.DouyinShareGateway
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** [DouYinOpenApi.share] + [Request]，结果经 [DouYinEntryActivity] 写入 [DouyinShareCallbackDispatcher]。 */
@Singleton
class DouyinShareGatewayImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val shareImageExporter: ShareImageExporter,
) : DouyinShareGateway {

    override fun isConfigured(): Boolean = Config.douyinConfigured

    override fun isAppInstalled(): Boolean {
        // An unconfigured build reports Douyin as not installed, so the package lookup never runs.
        if (!isConfigured()) return false
        val pm = appContext.packageManager
        val candidates = DouyinPackageSpec.GRANTEE_PACKAGES
        if (candidates.isEmpty()) return false
        // getPackageInfo throws for a package that is not installed, and runCatching turns that
        // into false, so the result is true when at least one grantee package resolves.
        return candidates.any { pkg ->
            runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess
        }
    }

    /**
     * Returns null when the dispatcher has no recorded failure.
     */
    override fun consumeLastShareFailureMessage(): String? =
        DouyinShareCallbackDispatcher.consumeLastFailure()?.toUserMessage()

    override suspend fun shareImages(
        orderedLocalIds: List<String>,
        shortTitle: String,
        body: String,
        hashtags: List<String>,
        imageAlbumMode: Boolean,
        sharingContext: Context,
    ): Boolean {
        // Missing config or an empty id list returns false before any file is exported.
        if (!isConfigured() || orderedLocalIds.isEmpty()) return false

        val orderedUriStrings =
            prepareShareUriStrings(localIds = orderedLocalIds)
        // Ids whose export failed are dropped, so this is hit only when every export failed. A
        // partial export still goes on with fewer images.
        if (orderedUriStrings.isEmpty()) {
            android.util.Log.e(TAG, "shareImages aborted: exported image list empty")
            return false
        }

        // The continuation is resumed with false on each early exit below, or later by the
        // dispatcher once a share has started.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val activity = findHostActivity(sharingContext)
                if (activity == null) {
                    android.util.Log.e(
                        TAG,
                        "shareImages aborted: could not resolve Activity from sharingContext=$sharingContext",
                    )
                    cont.resume(false)
                    return@suspendCancellableCoroutine
                }
                val api = douyinOpenApi(activity)
                if (!api.isAppInstalled) {
                    android.util.Log.e(TAG, "shareImages aborted: douyin not installed")
                    cont.resume(false)
                    return@suspendCancellableCoroutine
                }
                // The image paths are content URIs, so a Douyin build without FileProvider support
                // could not open them.
                if (!api.isShareSupportFileProvider) {
                    android.util.Log.e(
                        TAG,
                        "shareImages aborted: douyin build does not support FileProvider share",
                    )
                    cont.resume(false)
                    return@suspendCancellableCoroutine
                }

                val joinedText = SocialDeliverCaption.joinBodyAndHashtags(body, hashtags)
                val albumSupported = api.isAppSupportShareToPublish
                // This stays null rather than false, so the request field is only set when
                // supported (see the let below).
                val shareToPublish =
                    if (albumSupported) {
                        true
                    } else {
                        null
                    }
                val feature =
                    if (imageAlbumMode) {
                        "note"
                    } else {
                        null
                    }

                val mediaContent =
                    com.bytedance.sdk.open.aweme.base.MediaContent().apply {
                        mMediaObject =
                            com.bytedance.sdk.open.aweme.base.ImageObject().apply {
                                // Image order follows orderedLocalIds, with failed exports left
                                // out.
                                mImagePaths = ArrayList(orderedUriStrings)
                            }
                    }

                val params =
                    com.bytedance.sdk.open.aweme.base.ShareParam().apply {
                        titleObject =
                            com.bytedance.sdk.open.aweme.base.TitleObject().apply {
                                // The full title carries the body and hashtags, while shortTitle
                                // is passed through unchanged.
                                title = joinedText
                                this.shortTitle = shortTitle
                            }
                    }

                val request =
                    com.bytedance.sdk.open.aweme.share.Share.Request().apply {
                        mMediaContent = mediaContent
                        newShare = true
                        callerLocalEntry = DouYinEntryActivity::class.java.canonicalName
                        shareToPublish?.let { this.shareToPublish = it }
                        feature?.let { this.feature = it }
                        shareParam = params
                    }

                android.util.Log.i(
                    TAG,
                    "shareImages begin count=${orderedUriStrings.size} albumMode=$imageAlbumMode " +
                        "shareToPublish=${request.shareToPublish} feature=${request.feature.orEmpty()}",
                )

                // The cancellation hook is set before registering, so a cancelled caller also
                // clears the dispatcher's pending continuation.
                cont.invokeOnCancellation { DouyinShareCallbackDispatcher.cancel() }
                DouyinShareCallbackDispatcher.register(cont)
                // A thrown exception and a false return are both treated as not invoked.
                val invoked =
                    runCatching { api.share(request) }
                        .onFailure { android.util.Log.e(TAG, "shareImages invoke failed", it) }
                        .getOrDefault(false)
                if (!invoked) {
                    DouyinShareCallbackDispatcher.cancel()
                    // The isActive check avoids resuming a continuation that was already cancelled
                    // or completed.
                    if (cont.isActive) cont.resume(false)
                }
            }
        }
    }

    private fun douyinOpenApi(activity: Activity): DouYinOpenApi = DouYinOpenApiFactory.create(activity)

    private suspend fun prepareShareUriStrings(localIds: List<String>): List<String> {
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers this cache
        // subdirectory, and mapIndexedNotNull does not catch it.
        val dir = File(appContext.cacheDir, "douyin_share").also { it.mkdirs() }
        val authority = "${appContext.packageName}.fileprovider"
        return withContext(Dispatchers.IO) {
            localIds.mapIndexedNotNull { idx, localId ->
                val out = File(dir, "share_${idx}_$localId.jpg")
                val wrote = shareImageExporter.exportJpegToFile(localId, out)
                if (wrote == null) {
                    android.util.Log.e(TAG, "export failed for localId=$localId")
                    return@mapIndexedNotNull null
                }
                val uri = FileProvider.getUriForFile(appContext, authority, wrote)
                // The read grant is made per URI and per package before the URI string is
                // returned.
                grantDouyinReadPermission(uri)
                uri.toString()
            }
        }
    }

    private fun grantDouyinReadPermission(uri: Uri) {
        DouyinPackageSpec.GRANTEE_PACKAGES.forEach { pkg ->
            runCatching {
                // Each grant is wrapped on its own, so one failing package does not stop grants to
                // the others.
                appContext.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    private fun findHostActivity(ctx: Context): Activity? {
        var current: Context? = ctx
        // Wrappers are unwrapped until an Activity is found. An application context ends the loop
        // once its base context is no longer a ContextWrapper, giving null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    private companion object {
        const val TAG = "DouyinShareGateway"
    }
}
