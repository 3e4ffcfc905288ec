/*
 * Shows a full-screen dialog for picking product photos from local assets, leaving out those
 * already bound, and returns the picked media ids in tap order. The selection is a remembered
 * ordered list inside the composable. Each grid tap passes it through toggleSelection, which caps
 * new picks at the slots left under maxTotal. The body shows a spinner, an empty message or a
 * three-column grid, and the bottom button hands the ordered list to onConfirm. Cancel and dismiss
 * requests call onDismiss and return nothing.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.PhotoGridThumbnail
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy

/**
 * 全屏多选图片选择器（商品图）。
 * - 最多可新增 (maxTotal - boundMediaIds.size) 张
 * - 多选显示 1, 2, ... 顺序指示
 * - 排除已绑定的图片
 */
@Composable
internal fun ProductPhotoPickerSheet(
    boundMediaIds: Set<Long>,
    maxTotal: Int,
    candidates: List<LocalAssetGridProjection>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (List<Long>) -> Unit,
) {
    // Counts how many new photos may still be added. For example, maxTotal 9 with 3 bound ids
    // gives 6. If 10 ids are bound, the result of -1 is clamped to 0, so no tap can add anything.
    val remainingSlots = (maxTotal - boundMediaIds.size).coerceAtLeast(0)
    // A list rather than a set keeps tap order, which drives both the badge numbers and the order
    // passed to onConfirm. It is remembered without keys, so it is not cleared when candidates or
    // bound ids change.
    var selectedIds by remember { mutableStateOf<List<Long>>(emptyList()) }
    // 排除已绑定的候选图片
    val filteredCandidates = remember(candidates, boundMediaIds) {
        // Recomputed only when candidates or boundMediaIds change by equality, so recompositions
        // caused by taps reuse the filtered list.
        candidates.filter { asset -> asset.mediaId !in boundMediaIds }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = socialFullScreenDialogProperties(),
    ) {
        EnableFullScreenDialogWindowInsets()
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = SysaTraColors.background,
        ) {
            SocialFullScreenDialogScaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(stringResource(PublishContextEditorCopy.productPhotoPickerTitleRes())) },
                        navigationIcon = {
                            TextButton(onClick = onDismiss) { Text(stringResource(PublishContextEditorCopy.productPhotoPickerCancelRes())) }
                        },
                    )
                },
                bottomBar = {
                    SysaTraPrimaryButton(
                        onClick = { onConfirm(selectedIds) },
                        enabled = selectedIds.isNotEmpty(),
                    ) {
                        // The label switches to a count-formatted string once anything is picked.
                        // For example, two picks pass count 2 to the copy helper along with the
                        // current resources.
                        Text(
                            if (selectedIds.isEmpty()) {
                                stringResource(PublishContextEditorCopy.productPhotoPickerConfirmRes())
                            } else {
                                PublishContextEditorCopy.productPhotoPickerConfirmCount(
                                    res = LocalContext.current.resources,
                                    count = selectedIds.size,
                                )
                            },
                        )
                    }
                },
            ) {
                // Loading is checked before emptiness, so an empty candidate list that is still
                // loading shows the spinner rather than the empty message.
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = SysaTraColors.primary)
                    }
                } else if (filteredCandidates.isEmpty()) {
                    // Reached when nothing is left after filtering, which includes the case where
                    // every candidate is already bound.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(PublishContextEditorCopy.productPhotoPickerEmptyRes()),
                            color = SysaTraColors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = stringResource(PublishContextEditorCopy.productPhotoPickerEmptyBodyRes()),
                            color = SysaTraColors.textSecondary,
                            modifier = Modifier.padding(top = 8.dp),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // Three fixed columns with 6dp gaps. The cells are made square by the
                    // aspectRatio on each item.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Items are keyed by mediaId, so each cell keeps its identity when the
                        // list changes. Lazy grids reject duplicate keys, so media ids must be
                        // unique among the filtered candidates.
                        items(filteredCandidates, key = { it.mediaId }) { asset ->
                            val rotationIndex = selectedIds.indexOf(asset.mediaId)
                            // rotationIndex is the asset's position in the selection, or -1 when
                            // it is not picked. With a selection of [42, 7], asset 7 gets index 1
                            // and shows badge 2.
                            val selected = rotationIndex >= 0
                            Box(
                                modifier = Modifier
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .clickable {
                                        // Taps use the remainingSlots value from the current
                                        // composition. Assigning a new list triggers
                                        // recomposition, which updates every badge.
                                        selectedIds = toggleSelection(
                                            current = selectedIds,
                                            mediaId = asset.mediaId,
                                            remaining = remainingSlots,
                                        )
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                PhotoGridThumbnail(
                                    uri = asset.uri,
                                    null,
                                    modifier = Modifier.fillMaxSize(),
                                )
                                if (selected) {
                                    // Declared after the thumbnail so the 28% primary tint draws
                                    // on top of the image.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(SysaTraColors.primary.copy(alpha = 0.28f)),
                                    )
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(6.dp)
                                            .size(22.dp)
                                            .clip(CircleShape)
                                            .background(SysaTraColors.primary),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Shows the 1-based pick order. These numbers shift when
                                        // an earlier pick is removed, because the list closes the
                                        // gap.
                                        Text(
                                            text = (rotationIndex + 1).toString(),
                                            color = SysaTraColors.surface,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                } else {
                                    // An empty ring sits in the same corner as the badge, marking
                                    // the cell as selectable.
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(6.dp)
                                            .size(18.dp)
                                            .border(1.5.dp, SysaTraColors.surface, CircleShape),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the next selection for a tap. A picked id is removed, and the remaining ids keep their
 * order: removing 7 from [42, 7, 13] gives [42, 13], so 13's badge becomes 2. An unpicked id is
 * appended only while fewer than remaining ids are picked. With remaining 2 and [42, 7], tapping
 * 13 returns the same list unchanged.
 */
private fun toggleSelection(
    current: List<Long>,
    mediaId: Long,
    remaining: Int,
): List<Long> =
    when {
        // Membership is checked before the capacity test, so deselecting still works when the
        // selection is full or remaining is 0.
        mediaId in current -> current.filterNot { it == mediaId }
        current.size >= remaining -> current
        else -> current + mediaId
    }
