/*
 * Holds composable lambdas for a sheet about unnamed places: a title, two button labels, an
 * explanation block and an empty-state message. Each one reads its text from string resources when
 * it composes. The receiver types limit where each can be placed: RowScope for button content and
 * LazyItemScope for list items.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

/**
 * Each lambda is a val on an object, so the same instance is handed out on every use.
 */
object `ComposableSingletons$LibraryUnnamedPlacesSheetKt` {
  internal val unnamedPlacesTitle: (@Composable () -> Unit) = {
    Text(stringResource(R.string.library_scan_unnamed_places_title))
  }

  internal val doneButtonText: (@Composable RowScope.() -> Unit) = {
    Text(stringResource(R.string.library_guide_done))
  }

  internal val retryButtonText: (@Composable RowScope.() -> Unit) = {
    Text(stringResource(R.string.library_scan_unnamed_places_retry))
  }

  internal val unnamedPlacesExplanation: (@Composable LazyItemScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.library_scan_unnamed_places_explanation),
        style = MaterialTheme.typography.bodySmall,
        color = SysaTraColors.textSecondary,
        modifier = Modifier.fillMaxWidth().clip(shape = RoundedCornerShape(12.dp)).background(color
            = SysaTraColors.surface).padding(horizontal = 14.dp, vertical = 12.dp),
    )
  }

  internal val unnamedPlacesEmptyText: (@Composable LazyItemScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.library_scan_unnamed_places_empty),
        style = MaterialTheme.typography.bodyMedium,
        color = SysaTraColors.textSecondary,
        modifier = Modifier.padding(vertical = 24.dp),
    )
  }
}
