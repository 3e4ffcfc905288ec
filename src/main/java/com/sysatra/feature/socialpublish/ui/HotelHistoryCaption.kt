/*
 * Builds a caption for a hotel photo from the hotel's history record. It picks one historical
 * phrase from the hotel's status and the photo assessment, adds an unknown-date hint when needed,
 * and puts the current name in front when one is known. Because it is composable and reads string
 * resources, it can only be called during composition.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.core.model.HotelHistoryProperty
import com.sysatra.core.model.assessPhotos
import com.sysatra.core.model.currentNameHint
import com.sysatra.core.model.formerNameList
import com.sysatra.feature.socialpublish.R

@Composable
fun hotelPhotoCaption(
    history: HotelHistoryProperty,
    photoDateMillis: List<Long?> = emptyList(),
    cachedCurrentName: String? = null,
): String {
    val assessment = history.assessPhotos(photoDateMillis)
    val namesPart = assessment.names.joinToString("")
    // Branches are checked in order, so a rebuilt or closed status wins over any rename finding
    // from the photo assessment.
    val historical = when {
        history.status == "rebuilt" -> stringResource(R.string.hotel_photo_rebuilt)
        history.status == "closed" ->
            stringResource(R.string.hotel_photo_closed, history.identities.firstOrNull()?.name ?: history.title)
        assessment.crossedRename -> stringResource(R.string.hotel_photo_crossed, namesPart)
        namesPart.isNotBlank() &&
            assessment.names.any { !(history.latestName ?: "").split(*charArrayOf()).contains(it) } ->
            stringResource(R.string.hotel_photo_name, namesPart)
        else -> stringResource(R.string.hotel_photo_former, history.formerNameList().joinToString(""))
    }
    // The date hint is added only when dates were supplied, so an empty list never adds it.
    val withDateHint = if (photoDateMillis.isNotEmpty() && assessment.hasUnresolvedDates) {
        "$historical${stringResource(R.string.hotel_photo_date_unknown)}"
    } else {
        historical
    }
    val current = history.currentNameHint(cachedCurrentName)
    return if (current != null) {
        "${stringResource(R.string.hotel_photo_current, current)}$withDateHint"
    } else {
        withDateHint
    }
}
