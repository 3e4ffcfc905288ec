package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Holds parameterless text lambdas for the review sheet, so each can live as one shared instance.
 * A lambda that captured state could not be kept here. The first needs a RowScope receiver, so it
 * only fits a Row-scoped slot. The badge text stays white whatever the theme's colors.
 */
internal object ComposableSingletonsSharedContributionReviewSheetKt {

  /** Stable @Composable lambda shared across recompositions (Compose-compiler optimization). */
  val closeButtonText: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(text = stringResource(SharedContributionCopy.reviewCloseRes()))
  }

  /** Stable @Composable lambda shared across recompositions (Compose-compiler optimization). */
  val finishButtonText: @Composable () -> Unit = {
    androidx.compose.material3.Text(text = stringResource(SharedContributionCopy.reviewFinishRes()))
  }

  /** Stable @Composable lambda shared across recompositions (Compose-compiler optimization). */
  val newPhotoBadgeText: @Composable () -> Unit = {
    androidx.compose.material3.Text(text = stringResource(SharedContributionCopy.newPhotoBadgeRes()),
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
  }

  /** Stable @Composable lambda shared across recompositions (Compose-compiler optimization). */
  val removeButtonText: @Composable () -> Unit = {
    androidx.compose.material3.Text(text = stringResource(SharedContributionCopy.reviewRemoveRes()))
  }
}
