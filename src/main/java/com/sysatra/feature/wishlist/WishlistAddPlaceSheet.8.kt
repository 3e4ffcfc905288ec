package com.sysatra.feature.wishlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.wishlistDistanceAmount
import java.util.Locale

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        color = SysaTraColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
    )
}

@Composable
private fun ResultRow(
    title: String,
    subtitle: String?,
    editable: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = editable, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(title, color = SysaTraColors.textPrimary, fontSize = 16.sp)
        // A null or blank subtitle drops the second line entirely.
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun CenterProgress() {
    // The full-width Row centers the spinner horizontally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = SysaTraColors.primary)
    }
}

@Composable
private fun nearbySubtitle(place: WishlistAddNearbyPlace): String {
    // first: whether the amount is in meters, second: the rounded amount
    val distance = wishlistDistanceAmount(place.distanceMeters)
    // The same rounded amount fills either the meters or the kilometers format.
    val distanceText = if (distance.first) {
        stringResource(R.string.wishlist_nearby_meters, distance.second)
    } else {
        stringResource(R.string.wishlist_nearby_kilometers, distance.second)
    }
    val address = place.address
    // A null or blank address leaves the distance text alone; otherwise the address comes first,
    // joined by a middle dot.
    return if (address.isNullOrBlank()) distanceText else "$address · $distanceText"
}

// Returns no name for the CN code or when the locale has no display name for it.
private fun countryName(code: String, locale: Locale): String? {
    if (code.equals("CN", ignoreCase = true)) return null
    return Locale("", code).getDisplayCountry(locale).takeIf { it.isNotBlank() }
}
