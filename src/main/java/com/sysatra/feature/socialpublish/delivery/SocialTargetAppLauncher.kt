/*
 * Opens the social app for a platform, or reports that it cannot, and supplies the message
 * resource for a missing app. buildLaunchIntent is the single source for both isInstalled and
 * open, so the two agree. A platform counts as installed through a package launch intent, or
 * through a URI-scheme fallback for XIAOHONGSHU. DIANPING returns null, so it is never reported
 * installed and never opened.
 */
package com.sysatra.feature.socialpublish.delivery

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.SocialPlatform

object SocialTargetAppLauncher {
    private object TargetAppPackage {
        const val WECHAT = "com.tencent.mm"
        const val XHS = "com.xingin.xhs"
        const val DOUYIN = "com.ss.android.ugc.aweme"
        const val INSTAGRAM = "com.instagram.android"
    }

    private object TargetAppScheme {
        const val XHS_DISCOVER = "xhsdiscover://"
    }

    fun isInstalled(context: Context, platform: SocialPlatform): Boolean =
        buildLaunchIntent(context, platform)?.resolveActivity(context.packageManager) != null

    fun open(context: Context, platform: SocialPlatform): Boolean {
        val intent = buildLaunchIntent(context, platform) ?: return false
        // Resolving first returns false without a start attempt, e.g. for the xhsdiscover fallback
        // when no app handles that scheme.
        if (intent.resolveActivity(context.packageManager) == null) return false
        return try {
            // NEW_TASK is needed because the context may not be an Activity, such as the
            // application context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    fun notInstalledMessageRes(platform: SocialPlatform): Int =
        when (platform) {
            SocialPlatform.WECHAT_MOMENTS -> R.string.social_delivery_not_installed_wechat
            SocialPlatform.XIAOHONGSHU -> R.string.social_delivery_not_installed_xhs
            SocialPlatform.DOUYIN -> R.string.social_delivery_not_installed_douyin
            SocialPlatform.DIANPING -> R.string.social_delivery_not_installed_dianping
            SocialPlatform.INSTAGRAM -> R.string.social_delivery_not_installed_instagram
        }

    private fun buildLaunchIntent(context: Context, platform: SocialPlatform): Intent? =
        when (platform) {
            SocialPlatform.WECHAT_MOMENTS ->
                context.packageManager.getLaunchIntentForPackage(TargetAppPackage.WECHAT)
            // When the package has no launch intent, a view intent on the discover scheme is tried
            // instead.
            SocialPlatform.XIAOHONGSHU ->
                context.packageManager.getLaunchIntentForPackage(TargetAppPackage.XHS)
                    ?: Intent(Intent.ACTION_VIEW, Uri.parse(TargetAppScheme.XHS_DISCOVER))
            SocialPlatform.DOUYIN ->
                context.packageManager.getLaunchIntentForPackage(TargetAppPackage.DOUYIN)
            SocialPlatform.DIANPING -> null
            SocialPlatform.INSTAGRAM ->
                context.packageManager.getLaunchIntentForPackage(TargetAppPackage.INSTAGRAM)
        }
}
