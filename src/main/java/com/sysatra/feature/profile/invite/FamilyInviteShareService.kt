/*
 * Builds a family invite poster as a bitmap and hands it to the system share sheet. Photo URIs
 * come from the timeline repository's current photo list and the always-hide-screenshots
 * preference, passed through InvitePosterAssetResolver, and are then decoded as small bitmaps on
 * the IO dispatcher. ComposeBitmapRenderer draws them with the invite code and URLs at a fixed
 * 1080x1440 size. Sharing writes the bitmap as a JPEG on IO, then starts a chooser on Main, and
 * shareFamilyInvite runs render and share in that order.
 */
package com.sysatra.feature.profile.invite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Size
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.feature.common.JpegShare
import com.sysatra.feature.profile.R
import com.sysatra.feature.timeline.TimelineRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@Singleton
class FamilyInviteShareService @Inject constructor(
    private val timelineRepository: TimelineRepository,
    private val profilePreferences: ProfilePreferencesStore,
) {
    /**
     * Reads the preference's first value and the repository's current snapshot, so a count taken
     * now can differ from a later render if either one changes.
     */
    suspend fun posterPhotoPoolCount(): Int = withContext(Dispatchers.IO) {
        val hideScreenshots = profilePreferences.alwaysHideScreenshotsFlow.first()
        InvitePosterAssetResolver
            .photosAllPosterAssetPool(timelineRepository.timelinePhotos.value, hideScreenshots)
            .size
    }

    suspend fun renderFamilyInvitePoster(
        context: Context,
        familyName: String,
        inviteCode: String,
        includePhotos: Boolean,
        photoOffset: Int,
    ): Bitmap {
        // With includePhotos false, the preference is not read, nothing is decoded and the poster
        // gets an empty list. Otherwise mapNotNull drops URIs that fail to load, so the collage
        // can hold fewer photos than the resolver returned.
        val posterAssetImages = if (includePhotos) {
            withContext(Dispatchers.IO) {
                val hideScreenshots = profilePreferences.alwaysHideScreenshotsFlow.first()
                InvitePosterAssetResolver
                    .posterPhotoUris(
                        photos = timelineRepository.timelinePhotos.value,
                        alwaysHideScreenshots = hideScreenshots,
                        offset = photoOffset,
                    )
                    .mapNotNull { uri ->
                        loadPosterBitmap(
                            context,
                            uri,
                            POSTER_THUMB_WIDTH,
                            POSTER_THUMB_HEIGHT,
                        )
                    }
            }
        } else {
            emptyList()
        }

        // The link carries the raw code with its spaces removed, while the displayed URL is a
        // fixed string resource.
        val shareUrl = familyInviteURL(inviteCode)
        return ComposeBitmapRenderer.render(
            context = context,
            widthPx = POSTER_WIDTH_PX,
            heightPx = POSTER_HEIGHT_PX,
        ) {
            FamilyInvitePoster(
                familyName = familyName,
                inviteCode = inviteCode,
                inviteUrl = shareUrl,
                inviteDisplayUrl = familyInviteDisplayURL(context),
                collagePhotos = posterAssetImages,
            )
        }
    }

    suspend fun sharePosterBitmap(context: Context, bitmap: Bitmap) {
        // The millisecond timestamp in the name gives each share its own file name.
        val uri = withContext(Dispatchers.IO) {
            JpegShare.writeJpeg(
                context,
                bitmap,
                "family_invite_${System.currentTimeMillis()}.jpg",
            )
        }
        // startActivity runs on Main, after the JPEG URI exists.
        withContext(Dispatchers.Main) {
            val intent = JpegShare.chooserIntent(
                context,
                uri,
                context.getString(R.string.invite_poster_share_chooser_title),
            )
            context.startActivity(intent)
        }
    }

    suspend fun shareFamilyInvite(
        context: Context,
        familyName: String,
        inviteCode: String,
    ) {
        val bitmap = renderFamilyInvitePoster(
            context,
            familyName,
            inviteCode,
            includePhotos = true,
            photoOffset = 0,
        )
        sharePosterBitmap(context, bitmap)
    }

    // Returns null when the image can't be read or decoded.
    private fun loadPosterBitmap(
        context: Context,
        uriString: String,
        width: Int,
        height: Int,
    ): Bitmap? =
        runCatching {
            val uri = Uri.parse(uriString)
            // On Q and above, the resolver returns a thumbnail at the requested size. Below Q, the
            // whole stream is decoded at a quarter of each side and width and height are ignored.
            // A stream that won't open yields null, and runCatching turns any thrown error into
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.contentResolver.loadThumbnail(uri, Size(width, height), null)
            } else {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(
                        input,
                        null,
                        BitmapFactory.Options().apply { inSampleSize = 4 },
                    )
                }
            }
        }.getOrNull()

    companion object {
        const val POSTER_WIDTH_PX = 1080
        const val POSTER_HEIGHT_PX = 1440
        // These sizes only take effect through loadThumbnail on Q and above.
        private const val POSTER_THUMB_WIDTH = 280
        private const val POSTER_THUMB_HEIGHT = 360

        fun familyInviteURL(code: String): String =
            "https://family-invite.example/join/${code.replace(" ", "")}"

        fun familyInviteDisplayURL(context: Context): String =
            context.getString(R.string.invite_poster_display_url)

        // For example, 4 members leave 2 slots, and 7 members give 0 rather than -1.
        fun remainingInviteSlots(memberCount: Int, maxMembers: Int = 6): Int =
            (maxMembers - memberCount).coerceAtLeast(0)

        // Codes shorter than 8 characters come back with their spaces stripped and no grouping.
        // For example, "AB12 CD34XY" becomes "AB12CD34XY", then "AB 12CD 34XY", and "ABCDEFGH"
        // becomes "AB CDEF GH".
        fun formatFamilyCode(code: String): String {
            val cleaned = code.replace(" ", "")
            if (cleaned.length < 8) return cleaned
            return "${cleaned.take(2)} ${cleaned.drop(2).take(4)} ${cleaned.drop(6)}"
        }
    }
}
