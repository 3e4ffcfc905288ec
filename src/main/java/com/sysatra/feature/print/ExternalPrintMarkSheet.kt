/*
 * Full-screen dialog for choosing photos from a candidate list. Tapping a tile toggles its media
 * id in a local selection list, and a check icon marks selected tiles. The confirm button passes a
 * copy of the selection to onConfirm and is disabled while nothing is selected. Back, cancel and
 * the dialog's own dismiss request all call onDismiss. Nothing here closes the sheet after
 * confirm, so the caller decides when to stop showing it.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Picks photos from the candidates to mark as printed elsewhere. onConfirm gets the selected media
 * ids in the order they were tapped.
 */
@Composable
fun ExternalPrintMarkSheet(
    candidates: List<LocalAssetGridProjection>,
    onDismiss: () -> Unit,
    onConfirm: (List<Long>) -> Unit,
) {
    // The selection uses plain remember, so it starts empty each time the sheet opens.
    val selected = remember { mutableStateListOf<Long>() }
    // usePlatformDefaultWidth = false lets the dialog window span the full screen width instead of
    // the platform's narrower default, so the fillMaxSize below covers the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(SysaTraColors.background),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Default.ArrowBack, "关闭")
                }
                Text("标记外部打印", fontWeight = FontWeight.SemiBold)
            }
            // weight(1f) gives the grid all the height left between the header row and the button
            // row, so the buttons stay at the bottom however many candidates there are.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying by mediaId keeps each tile tied to its asset when the candidate list
                // changes. Lazy grid keys must be unique, so candidates must not repeat a media
                // id.
                items(candidates, key = { it.mediaId }) { asset ->
                    val isSelected = asset.mediaId in selected
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clickable {
                                // Removing and then re-adding moves an id to the end, so the order
                                // follows the latest taps. For example, tapping A, B, A, A gives
                                // [A], [A, B], [B], then [B, A].
                                if (isSelected) selected.remove(asset.mediaId) else selected.add(asset.mediaId)
                            },
                    ) {
                        PhotoGridThumbnail(asset.uri, null, Modifier.fillMaxSize())
                        if (isSelected) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp),
                                tint = SysaTraColors.primary,
                            )
                        }
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) { Text("取消") }
                SysaTraPrimaryButton(
                    onClick = { onConfirm(selected.toList()) },
                    modifier = Modifier.weight(1f),
                    enabled = selected.isNotEmpty(),
                ) {
                    // The label reads selected.size, so it recomposes with each tap. With three
                    // ids selected it shows the count 3.
                    Text("标记 ${selected.size} 张")
                }
            }
        }
    }
}
