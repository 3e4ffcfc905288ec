package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiPolarity
import java.util.Locale

/**
 * Takes already-resolved strings so it can be called and tested outside composition. The
 * exhaustive when means a new WishlistPoiDimension fails to compile here until it gets its own
 * phrase pair.
 */
internal fun phraseForDimension(
    tastePositive: String,
    tasteNegative: String,
    ambiencePositive: String,
    ambienceNegative: String,
    servicePositive: String,
    serviceNegative: String,
    locationPositive: String,
    locationNegative: String,
    roomPositive: String,
    roomNegative: String,
    designPositive: String,
    designNegative: String,
    breakfastPositive: String,
    breakfastNegative: String,
    dimension: WishlistPoiDimension,
    polarity: WishlistPoiPolarity,
): String {
    // Any polarity other than Positive picks the negative phrase.
    val isPositive = polarity == WishlistPoiPolarity.Positive
    return when (dimension) {
        WishlistPoiDimension.Taste -> if (isPositive) tastePositive else tasteNegative
        WishlistPoiDimension.Ambience -> if (isPositive) ambiencePositive else ambienceNegative
        WishlistPoiDimension.Service -> if (isPositive) servicePositive else serviceNegative
        WishlistPoiDimension.Location -> if (isPositive) locationPositive else locationNegative
        WishlistPoiDimension.Room -> if (isPositive) roomPositive else roomNegative
        WishlistPoiDimension.Design -> if (isPositive) designPositive else designNegative
        WishlistPoiDimension.Breakfast -> if (isPositive) breakfastPositive else breakfastNegative
    }
}

@Composable
private fun dimensionNameLookup(): (WishlistPoiDimension) -> String {
    val taste = stringResource(R.string.wishlist_poi_subscore_taste)
    val ambience = stringResource(R.string.wishlist_poi_subscore_ambience)
    val service = stringResource(R.string.wishlist_poi_subscore_service)
    val location = stringResource(R.string.wishlist_poi_subscore_location)
    val room = stringResource(R.string.wishlist_poi_subscore_room)
    val design = stringResource(R.string.wishlist_poi_subscore_design)
    val breakfast = stringResource(R.string.wishlist_poi_subscore_breakfast)
    // Keyed on the resolved strings, so the lambda keeps the same identity across recompositions.
    // It is rebuilt only when a configuration change such as locale gives different text, which
    // lets children that take it as a parameter skip recomposition.
    return remember(taste, ambience, service, location, room, design, breakfast) {
        { dimension ->
            when (dimension) {
                WishlistPoiDimension.Taste -> taste
                WishlistPoiDimension.Ambience -> ambience
                WishlistPoiDimension.Service -> service
                WishlistPoiDimension.Location -> location
                WishlistPoiDimension.Room -> room
                WishlistPoiDimension.Design -> design
                WishlistPoiDimension.Breakfast -> breakfast
            }
        }
    }
}

// Unknown feature keys fall back to the quiet phrase.
@Composable
private fun featurePhraseLookup(): (String) -> String {
    val view = stringResource(R.string.wishlist_poi_feature_view_natural)
    val architecture = stringResource(R.string.wishlist_poi_feature_architecture)
    val design = stringResource(R.string.wishlist_poi_feature_design)
    val historic = stringResource(R.string.wishlist_poi_feature_historic)
    val onsen = stringResource(R.string.wishlist_poi_feature_onsen)
    val pool = stringResource(R.string.wishlist_poi_feature_pool)
    val family = stringResource(R.string.wishlist_poi_feature_family)
    val quiet = stringResource(R.string.wishlist_poi_feature_quiet)
    // Same keying as the dimension lookup, so the returned lambda stays stable until one of these
    // strings changes.
    return remember(view, architecture, design, historic, onsen, pool, family, quiet) {
        { key ->
            when (key) {
                "family.friendly" -> family
                "design.strong" -> design
                "view.natural" -> view
                "pool" -> pool
                "onsen" -> onsen
                "building.historic" -> historic
                "architecture.distinctive" -> architecture
                else -> quiet
            }
        }
    }
}

/**
 * Stateless card: every value comes from the caller, and edits are only reported through the
 * callbacks. Nothing changes on screen until the caller passes the new value back in.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ReviewCard(
    rating: Double,
    onRatingChange: (Double) -> Unit,
    dimensions: List<WishlistPoiDimension>,
    scores: Map<WishlistPoiDimension, Int>,
    onScoreChange: (WishlistPoiDimension, Int) -> Unit,
    featureKeys: List<String>,
    selectedFeatures: Set<String>,
    onFeatureToggle: (String) -> Unit,
    featureLabel: (String) -> String,
    dimensionLabel: (WishlistPoiDimension) -> String,
    hints: List<String>,
    title: String,
    onTitleChange: (String) -> Unit,
    onPublicChange: (Boolean) -> Unit,
    photoUris: List<String>,
    placeAddress: String,
    onAddPhotos: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onPhotoClick: (String) -> Unit,
    onClearPhotos: () -> Unit,
    body: String,
    onBodyChange: (String) -> Unit,
    onAnonymousChange: (Boolean) -> Unit,
    placeName: String,
    isPublic: Boolean,
    isAnonymous: Boolean,
    isSubmitting: Boolean,
    canSubmit: Boolean,
    showCandidates: Boolean,
    candidateSession: WishlistPoiCandidateSession,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onCandidateSelect: (String) -> Unit,
    onCandidateDismiss: () -> Unit,
    onCandidateRefresh: () -> Unit,
    isReadOnly: Boolean,
) {
    SurfaceCard {
        Text(
            text = placeName,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // A blank or whitespace-only address is skipped entirely, so no empty line is left under
        // the name.
        if (placeAddress.isNotBlank()) {
            Text(
                text = placeAddress,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = CircleShape,
            ) {
                Text(
                    text = stringResource(R.string.wishlist_poi_review_type),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
            // 只读态：以星级与一位小数呈现综合评分
            if (isReadOnly) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(start = 4.dp),
                ) {
                    AnimatedDecimalStars(
                        rating = rating,
                        size = 22.dp,
                        selectedColor = MaterialTheme.colorScheme.primary,
                        unselectedColor = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "%.1f".format(Locale.US, rating),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }

        // In read-only mode only the header, the star summary and the photo thumbnails render.
        // Every editing control below is gated on the same flag.
        if (!isReadOnly) {
            Text(stringResource(R.string.wishlist_poi_rating_title), style = MaterialTheme.typography.labelLarge)
            DecimalRatingBar(
                rating = rating,
                onChange = onRatingChange,
                size = 28.dp,
                selectedColor = MaterialTheme.colorScheme.primary,
                unselectedColor = MaterialTheme.colorScheme.outlineVariant,
            )
            Text(
                text = stringResource(R.string.wishlist_poi_rating_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(stringResource(R.string.wishlist_poi_subscores_title), style = MaterialTheme.typography.labelLarge)
            // Rows follow the order of the dimensions list. Entries in scores for dimensions not
            // in that list are never shown.
            dimensions.forEach { dimension ->
                DimensionStarRow(
                    label = dimensionLabel(dimension),
                    value = scores[dimension] ?: 0,
                    onValueChange = { onScoreChange(dimension, it) },
                )
            }
            Text(stringResource(R.string.wishlist_poi_features_title), style = MaterialTheme.typography.labelLarge)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips appear in featureKeys order. A selected key that is not in featureKeys has
                // no chip, so it cannot be toggled off here.
                featureKeys.forEach { key ->
                    FilterChip(
                        selected = key in selectedFeatures,
                        onClick = { onFeatureToggle(key) },
                        label = { Text(featureLabel(key)) },
                    )
                }
            }
            // The hint panel and its title appear only when there is at least one hint, so no
            // empty titled box is drawn.
            if (hints.isNotEmpty()) {
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            stringResource(R.string.wishlist_poi_structured_hints_title),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        hints.forEach { hint ->
                            Text(
                                text = hint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        if (!isReadOnly) {
            OutlinedTextField(
                value = title,
                onValueChange = onTitleChange,
                label = { Text(stringResource(R.string.wishlist_poi_note_title_optional)) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        if (!isReadOnly) {
            OutlinedTextField(
                value = body,
                onValueChange = onBodyChange,
                label = { Text(stringResource(R.string.wishlist_poi_note_body)) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
        }

        if (!isReadOnly) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = onAddPhotos) {
                    // Decorative icon, because the text beside it already labels the button for
                    // accessibility.
                    Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = null)
                    Text(stringResource(R.string.wishlist_poi_photos_add))
                }
                // Shows the raw count of attached photos, with no upper limit applied here.
                Text("${photoUris.size}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (photoUris.isNotEmpty()) {
            // 每张缩略图右上角叠加叉叉徽章；可写时点击整图即移除。
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                photoUris.forEach { uri ->
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clickable(enabled = !isReadOnly) { onRemovePhoto(uri) },
                    ) {
                        AsyncImage(
                            model = resolvePostPhotoUrl(uri),
                            contentDescription = null,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        if (!isReadOnly) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(3.dp)
                                    .size(20.dp)
                                    .background(Color.Black.copy(alpha = 0.55f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The cross is only a visual cue with no click handler of its own.
                                // The whole tile is the tap target.
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        if (!isReadOnly) {
            Button(
                onClick = onSubmit,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.wishlist_poi_submit))
            }
        }
    }
}
