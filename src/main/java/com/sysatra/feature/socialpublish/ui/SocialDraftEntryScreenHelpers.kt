/*
 * Turns place candidates, quota status, shop cards and share photos into display text, map
 * launches, clipboard content and stable keys for the social draft entry screen.
 * copyDeliverAndOpenApp reads the outcome's JPEG from assets and passes it to copyDeliverAssets,
 * which fills the clipboard according to the caption type. It then launches a coroutine that tries
 * the deep link and reports the result in a snackbar. The functions keep no shared state and work
 * only from their arguments.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The formatted distance is used only when the address is blank and the distance is positive;
 * otherwise the text is empty.
 */
private fun poiAddressText(poi: NearbyPOICandidate, context: android.content.Context): String {
    val raw = poi.readableAddress.ifBlank {
        poi.distanceMeters.takeIf { it > 0 }?.let {
            context.getString(R.string.social_draft_poi_distance_format, it)
        }.orEmpty()
    }
    // Caps the text at 32 characters, so a 40-character address becomes its first 31 characters
    // plus an ellipsis.
    return if (raw.length > 32) "${raw.take(31)}…" else raw
}

/**
 * The explicit latitude wins; the location's coordinate fills in only when it is null, and any
 * other location kind gives null.
 */
private fun poiLatitudeForEntry(poi: NearbyPOICandidate): Double? =
    poi.latitude ?: (poi.location as? SearchLocation.Coordinate)?.latitude

private fun poiLongitudeForEntry(poi: NearbyPOICandidate): Double? =
    poi.longitude ?: (poi.location as? SearchLocation.Coordinate)?.longitude

private fun openAddressInBaiduMap(context: android.content.Context, poi: NearbyPOICandidate) {
    // The name stands in for a blank address, and nothing opens if both are blank.
    val address = poi.readableAddress.ifBlank { poi.name }
    if (address.isBlank()) return
    // The detail launch is tried only with a non-blank id and both explicit coordinates; the
    // location object is not consulted here. A false return falls through to the address search.
    poi.amapPoiId?.takeIf { it.isNotBlank() }?.let { id ->
        val latitude = poi.latitude
        val longitude = poi.longitude
        if (latitude != null && longitude != null) {
            if (BaiduMapLauncher.openAmapPoiDetailOrWebMap(context, id, latitude, longitude, address)) {
                return
            }
        }
    }
    BaiduMapLauncher.openAddressSearchOrWebMap(context, address)
}

private fun creationLimitMessage(context: android.content.Context, status: CreationLimitStatus): String {
    val period = when (status.period) {
        "day", "daily" -> context.getString(R.string.social_creation_limit_today)
        "month", "monthly" -> context.getString(R.string.social_creation_limit_this_month)
        else -> context.getString(R.string.social_creation_limit_this_month)
    }
    val tier = status.userTier.uppercase(java.util.Locale.US)
    return when {
        // A positive limit selects the used/limit/remaining message, while a null, zero or
        // negative limit selects the shorter message that shows only the remaining count.
        status.limit != null && status.limit > 0 ->
            context.getString(
                R.string.social_creation_limit_quota_message,
                period,
                tier,
                status.used,
                status.limit,
                status.remaining,
            )
        else -> context.getString(
            R.string.social_creation_limit_credits_only,
            period,
            tier,
            status.remaining,
        )
    }
}

private fun copyDeliverAndOpenApp(
    outcome: SocialDeliverOutcome,
    context: android.content.Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The whole asset is read into memory first, so an I/O failure here throws before anything
    // reaches the clipboard.
    val jpegRes = context.assets.open(outcome.jpegAssetPath).use { input ->
        ByteArrayOutputStream().use { output ->
            input.copyTo(output)
            output.toByteArray()
        }
    }
    copyDeliverAssets(context, clipboard, outcome, jpegRes)
    // The clipboard is already filled at this point, so the snackbar only reports whether the app
    // opened or must be opened by hand.
    scope.launch {
        if (XhsDeepLink.tryOpenXhs(context)) {
            snackbarHostState.showSnackbar(context.getString(R.string.social_deliver_clipboard_opened))
        } else {
            snackbarHostState.showSnackbar(context.getString(R.string.social_deliver_clipboard_xhs_manual))
        }
    }
}

private fun copyDeliverAssets(
    context: android.content.Context,
    clipboard: ClipboardManager,
    outcome: SocialDeliverOutcome,
    jpegBytes: ByteArray,
) {
    when {
        outcome.caption is SocialDeliverCaption.Longform -> {
            // Any failure while writing the timestamped cache file, resolving its content URI or
            // setting the clip falls back to the outcome's plain text.
            runCatching {
                val cacheDir = File(context.cacheDir, "social_deliver").apply { mkdirs() }
                val out = File(cacheDir, "deliver_${System.currentTimeMillis()}.jpg")
                out.writeBytes(jpegBytes)
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    out,
                )
                clipboard.setPrimaryClip(
                    ClipData.newUri(
                        context.contentResolver,
                        "sysatra_longform",
                        uri,
                    ),
                )
            }.onFailure {
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("sysatra_longform", outcome.clipboardPlainText()),
                )
            }
        }
        outcome.caption is SocialDeliverCaption.Xiaohongshu -> {
            val xhs = outcome.caption
            val manual = buildString {
                append("【标题】")
                append(xhs.title)
                append("\n")
                // Topics are joined with no separator, so the topics [a, b] give "#a#b".
                xhs.topics.forEach { topic ->
                    append("#")
                    append(topic)
                }
                append("\n【正文】")
                append(xhs.body)
            }
            clipboard.setPrimaryClip(
                ClipData.newPlainText("sysatra_deliver", manual),
            )
        }
        else -> {
            clipboard.setPrimaryClip(
                ClipData.newPlainText("sysatra_deliver", outcome.clipboardPlainText()),
            )
        }
    }
}

private fun shopCardDescriptionLines(
    card: ShopCard,
    highlights: List<String>,
    context: android.content.Context,
): List<String> = buildList {
    // Sentences win, and the status is used only when there are no sentences.
    if (card.descriptionSentences.isEmpty()) {
        card.descriptionStatus.takeIf { it.isNotBlank() }?.let { add(it) }
    } else {
        addAll(card.descriptionSentences)
    }
    // Highlights are added only when both the sentences and the status are empty.
    if (card.descriptionSentences.isEmpty() && highlights.isNotEmpty() &&
        card.descriptionStatus.isBlank()
    ) {
        addAll(highlights)
    }
    // The generic description keeps the result from ever being empty.
    if (isEmpty()) {
        add(context.getString(R.string.social_draft_shop_description))
    }
}

/**
 * The shared "local:" prefix gives a remote photo with an assetId the same key as the local asset
 * whose serverAssetId matches it.
 */
val com.sysatra.core.database.LocalAssetEntity.stableRef: String get() = "local:$serverAssetId"

val com.sysatra.core.model.RemoteSharePhoto.stableRef: String
    get() = when {
        assetId != null -> "local:$assetId"
        else -> ref
    }

private fun com.sysatra.core.model.RemoteSharePhoto.shareFrameAspectRatio(): Float? {
    // Returns null when either dimension is missing or not positive; 4000 by 3000 gives about
    // 1.333.
    val w = imageWidth?.takeIf { it > 0 } ?: return null
    val h = imageHeight?.takeIf { it > 0 } ?: return null
    val ratio = w.toFloat() / h.toFloat()
    // Kept as a guard so a non-finite ratio is never returned.
    return ratio.takeIf { it.isFinite() }
}
