/*
 * Supplies the history detail screen's title text and back-arrow icon as reusable composable
 * values, with strings resolved from CaptionPublishHistoryCopy at composition.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy

internal val detailTitleText: @Composable () -> Unit = {
  Text(text = stringResource(CaptionPublishHistoryCopy.detailTitleRes()))
}

/**
 * The content description from backRes lets screen readers announce the button, and the
 * auto-mirrored arrow flips in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = stringResource(CaptionPublishHistoryCopy.backRes()),
  )
}
