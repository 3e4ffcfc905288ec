/*
 * Defines composable lambdas for the cloud storage screen's slots: a back icon, titles, and
 * RowScope contents for actions. Each one gets its string id from a CloudStorageCopy function and
 * resolves it with stringResource during composition, so the text follows the current locale.
 * Because these are top-level values created once, callers reuse the same instances on every
 * recomposition.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Cached composable slot contents for the cloud storage management screen.
 */
internal val cloudStorageBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(CloudStorageCopy.cdBackRes()),
        )
    }

/**
 * Typed as a plain () -> Unit rather than a RowScope extension, so it fits a title slot; it is
 * semibold and keeps the theme's default color.
 */
internal val cloudStorageTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(CloudStorageCopy.titleRes()),
                fontWeight = FontWeight.SemiBold,
            )
        }

/**
 * The RowScope receiver lets this and the retry and cancel texts fill a row content slot, all with
 * default styling.
 */
internal val upgradeCtaText: @Composable RowScope.() -> Unit =
            @Composable {
                Text(text = stringResource(CloudStorageCopy.upgradeCtaRes()))
            }

internal val cloudStorageRetryText: @Composable RowScope.() -> Unit =
                @Composable {
                    Text(text = stringResource(CloudStorageCopy.retryRes()))
                }

        internal val cloudStorageCancelText: @Composable RowScope.() -> Unit =
            @Composable {
                Text(text = stringResource(CloudStorageCopy.cancelRes()))
            }

/**
 * Title of the release confirmation dialog.
 */
internal val releaseConfirmTitle: @Composable () -> Unit = {
            Text(text = stringResource(CloudStorageCopy.releaseConfirmTitleRes()))
        }

/**
 * Both release texts use the error color from SysaTraColors, which sets them apart from the
 * default-colored action texts above.
 */
internal val releaseActionText: @Composable RowScope.() -> Unit =
                @Composable {
                    Text(
                        text = stringResource(CloudStorageCopy.releaseActionRes()),
                        color = SysaTraColors.error,
                    )
                }

/**
 * Kept separate from releaseActionText so the confirmation step shows its own string while using
 * the same error color.
 */
internal val releaseConfirmActionText: @Composable RowScope.() -> Unit =
                @Composable {
                    Text(
                        text = stringResource(CloudStorageCopy.releaseConfirmActionRes()),
                        color = SysaTraColors.error,
                    )
                }
