/*
 * Builds an album invite poster image and hands it to the system share sheet. shareAlbumInvite
 * calls renderAlbumInvitePoster on the IO dispatcher, then sharePosterBitmap writes the image as a
 * JPEG and opens the chooser on the main thread. Rendering loads an optional local cover thumbnail
 * and decodes an optional base64 mini-program code, then draws AlbumInvitePoster at a fixed
 * 1080×1440. Failures in each step become null or false instead of throwing. A missing cover or
 * code does not stop the poster from being drawn. The service holds no state.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Size
import com.sysatra.feature.common.JpegShare
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 相册邀请分享：
 *
 *  * [renderAlbumInvitePoster]——把 Compose 海报树转成 Bitmap。
 *  * [shareAlbumInvite]——渲染海报 → 写 JPEG → 系统分享面板。
 */
@Singleton
class AlbumInviteShareService @Inject constructor() {

    /**
     * 渲染相册邀请海报 → 写 JPEG → 系统分享面板。返回 true 表示已发起 chooser
     * （最终是否分享成功取决于用户选择）；任意阶段失败统一返回 false。
     */
    suspend fun shareAlbumInvite(
        context: Context,
        albumTitle: String,
        inviterName: String,
        token: String,
        photoCount: Int,
        albumType: String,
        coverUri: String?,
        mpWxacodeBase64: String?,
        mpUrlLink: String
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // A null render leaves the lambda early with false, so the chooser is never started.
            val bitmap = renderAlbumInvitePoster(context, albumTitle, inviterName, token, photoCount, albumType, coverUri, mpWxacodeBase64, mpUrlLink) ?: return@runCatching false
            // Errors thrown while writing or sharing are caught by runCatching and turn into
            // false.
            sharePosterBitmap(context, bitmap)
            true
        }.getOrDefault(false)
    }

    /**
     * 渲染相册邀请海报为一张 1080×1440 Bitmap。任意阶段失败返回 null。
     * 封面读不到时海报仍可生成；wxacode 解不出时传 null。
     */
    suspend fun renderAlbumInvitePoster(
        context: Context,
        albumTitle: String,
        inviterName: String,
        token: String,
        photoCount: Int,
        albumType: String,
        coverUri: String?,
        mpWxacodeBase64: String?,
        mpUrlLink: String
    ): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            // A non-local or unreadable cover gives null here, and the poster is drawn without it.
            val coverBitmap = coverUri?.let { loadPosterBitmap(context, it, COVER_THUMB_WIDTH, COVER_THUMB_HEIGHT) }
            val wxacodeBitmap = decodeWxacodeBitmap(mpWxacodeBase64)
            // The same token is used twice, once to build the invite URL and once as the short
            // token shown on the poster.
            val inviteUrl = AlbumInviteSharePolicy.albumInviteURL(token)
            // Any exception from rendering is caught by the outer runCatching, and the method
            // returns null.
            AlbumPosterBitmapRenderer.render(context, POSTER_WIDTH_PX, POSTER_HEIGHT_PX) {
                AlbumInvitePoster(
                    albumName = albumTitle,
                    inviterName = inviterName,
                    shortToken = token,
                    inviteUrl = inviteUrl,
                    inviteUrlDisplay = context.getString(AlbumInviteSharePolicy.albumInviteDisplayURLRes()),
                    countText = AlbumInviteSharePolicy.photoCountLabel(context.resources, albumType, photoCount),
                    wxacodeBitmap = wxacodeBitmap,
                    manualLink = mpUrlLink,
                    coverBitmap = coverBitmap
                )
            }
        }.getOrNull()
    }

    /** 写 JPEG 并发起系统 chooser；切到主线程拉面板。 */
    suspend fun sharePosterBitmap(context: Context, bitmap: Bitmap) {
        // The file name includes the current time in milliseconds, so each share writes a new
        // file.
        val posterUri = withContext(Dispatchers.IO) {
            JpegShare.writeJpeg(context, bitmap, "album_invite_${System.currentTimeMillis()}.jpg")
        }
        // Starting the activity runs on Main, after the JPEG URI is ready.
        withContext(Dispatchers.Main) {
            context.startActivity(JpegShare.chooserIntent(context, posterUri, context.getString(AlbumInvitePosterCopy.shareChooserRes())))
        }
    }

    /** 封面仅允许本机 URI 的缩略图；非本机 URI 一律跳过。 */
    fun loadCoverThumbnail(context: Context, coverUri: String?): Bitmap? {
        if (coverUri == null) return null
        // The cover is only loaded from a local URI, with a 256×256 target size.
        return if (AlbumInviteSharePolicy.isLocalCoverUri(coverUri)) loadPosterBitmap(context, coverUri, 256, 256) else null
    }

    /** 把 wxacode 小程序码的 base64 解码为 Bitmap；解码失败返回 null。 */
    internal fun decodeWxacodeBitmap(base64: String?): Bitmap? {
        // Null, blank or invalid base64 gives null here, before any image decoding.
        val wxaBytes = AlbumInviteSharePolicy.decodeWxacodeBytes(base64) ?: return null
        // Bytes that are not an image make decodeByteArray return null; exceptions also turn into
        // null.
        return runCatching { BitmapFactory.decodeByteArray(wxaBytes, 0, wxaBytes.size) }.getOrNull()
    }

    /** 从 content URI 读缩略图 Bitmap：API 29+ 用系统缩略图接口，旧版本用 inSampleSize 缩放。 */
    internal fun loadPosterBitmap(context: Context, uriString: String, width: Int, height: Int): Bitmap? {
        // The URI is checked again here, so every caller gets the same local-only rule.
        if (!AlbumInviteSharePolicy.isLocalCoverUri(uriString)) return null
        return runCatching {
            val uri = Uri.parse(uriString)
            if (Build.VERSION.SDK_INT >= 29) {
                // The system thumbnail is scaled to fit inside the requested width and height.
                context.contentResolver.loadThumbnail(uri, Size(width, height), null)
            } else {
                context.contentResolver.openInputStream(uri)?.use {
                    // The requested width and height are not used on this path. The image is
                    // always decoded at a quarter of each side, so 4000×3000 becomes 1000×750.
                    val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
                    BitmapFactory.decodeStream(it, null, opts)
                }
            }
        }.getOrNull()
    }

    companion object {
        const val POSTER_WIDTH_PX = 1080
        const val POSTER_HEIGHT_PX = 1440
        /**
         * 340×453 keeps about the poster's 3:4 ratio: 1080/1440 = 0.75 and 340/453 ≈ 0.75.
         */
        private const val COVER_THUMB_WIDTH = 340
        private const val COVER_THUMB_HEIGHT = 453
    }
}
