/*
 * Supplies the history list screen's title and back-arrow icon as reusable composable values, with
 * strings resolved from CaptionPublishHistoryCopy at composition.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy

/**
 * Uses titleRes, not the detail screen's detailTitleRes, so the list and detail headers can
 * differ.
 */
internal val listTitleText: @Composable () -> Unit = {
  Text(text = stringResource(CaptionPublishHistoryCopy.titleRes()))
}

internal val listBackIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = stringResource(CaptionPublishHistoryCopy.backRes()),
  )
}
