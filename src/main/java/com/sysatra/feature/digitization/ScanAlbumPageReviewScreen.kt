/*
 * Shows a scanned album page with an outline and number drawn over each detected photo, then lists
 * those photos below as removable tiles. The screen keeps no copy of the candidate list. Removing
 * a tile builds a new batch and hands it to onBatchChange, so the removal only appears once the
 * caller passes that batch back in. The same list index numbers both the page outline and the
 * tile, so the two stay in step. A fixed bottom bar confirms the remaining candidates or calls
 * onTreatAsSingle, while onRetake sits in the top bar.
 */
package com.sysatra.feature.digitization

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * The only state held here is the measured overlay size. Every change to the candidate set goes
 * out through onBatchChange and comes back as a new batch argument.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanAlbumPageReviewScreen(
    batch: ScanAlbumPageBatch,
    retakeButtonTitle: String,
    onBatchChange: (ScanAlbumPageBatch) -> Unit,
    onConfirmBatch: (List<ScanPageCandidate>) -> Unit,
    onTreatAsSingle: () -> Unit,
    onRetake: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsScanAlbumPageReviewScreenKt.pageReviewTitleText,
                navigationIcon = {
                    TextButton(onClick = onRetake) {
                        Text(retakeButtonTitle, color = SysaTraColors.primary, fontSize = 15.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Weight 1f gives this scrolling column whatever height is left after the bottom bar
            // is measured, so the confirm buttons stay visible however many candidates are listed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.digit_albumpage_preview), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // 整页预览（含透视轮廓）
                val overlaySize = remember { mutableStateOf(IntSize.Zero) }
                // The box takes its size from the full-width image inside it. onSizeChanged
                // records that size so the overlay canvas can wait until layout has happened.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .border(0.5.dp, SysaTraColors.border, RoundedCornerShape(8.dp))
                        .onSizeChanged { overlaySize.value = it },
                ) {
                    // FillWidth scales the page to the box width and keeps its aspect ratio, so
                    // the box height follows the picture and a canvas matching the box covers
                    // exactly the drawn image.
                    Image(
                        bitmap = batch.pageImage.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth,
                    )
                    // Until the first measurement arrives the stored size is IntSize.Zero, so no
                    // outlines are drawn before layout.
                    if (overlaySize.value.width > 0) {
                        // Each corner of normalizedBounds is multiplied by the canvas size, so the
                        // corners act as fractions of the page. For example, x 0.25 on an 800 px
                        // wide canvas lands at 200 px.
                        Canvas(modifier = Modifier.matchParentSize()) {
                            // 绘制每个候选的透视轮廓
                            batch.candidates.forEachIndexed { idx, cand ->
                                val b = cand.normalizedBounds
                                // The corners are joined in the order top-left, top-right,
                                // bottom-right, bottom-left and then closed, so a skewed
                                // quadrilateral is traced without crossing edges.
                                val path = Path().apply {
                                    moveTo(b.topLeft.x * size.width, b.topLeft.y * size.height)
                                    lineTo(b.topRight.x * size.width, b.topRight.y * size.height)
                                    lineTo(b.bottomRight.x * size.width, b.bottomRight.y * size.height)
                                    lineTo(b.bottomLeft.x * size.width, b.bottomLeft.y * size.height)
                                    close()
                                }
                                drawPath(path, color = SysaTraColors.success, style = Stroke(width = 2.5f))
                                // 编号
                                val cx = (b.topLeft.x + b.topRight.x + b.bottomRight.x + b.bottomLeft.x) / 4f * size.width
                                val cy = (b.topLeft.y + b.topRight.y + b.bottomRight.y + b.bottomLeft.y) / 4f * size.height
                                drawCircle(color = SysaTraColors.primary, radius = 12f, center = Offset(cx, cy))
                                // drawText takes a baseline as its y coordinate, so the text is
                                // placed at cy + 8f to drop the 24 px digits roughly into the
                                // middle of the 12 px radius circle.
                                drawContext.canvas.nativeCanvas.drawText(
                                    "${idx + 1}",
                                    cx,
                                    cy + 8f,
                                    Paint().apply {
                                        // The digits are white, bold and 24 px, and
                                        // Paint.Align.CENTER centres them horizontally on cx.
                                        color = android.graphics.Color.WHITE
                                        textSize = 24f
                                        textAlign = Paint.Align.CENTER
                                        isFakeBoldText = true
                                    },
                                )
                            }
                        }
                    }
                }
                // 像素尺寸
                Text(
                    stringResource(R.string.digit_albumpage_source, batch.pixelSizeDescription, batch.candidates.size),
                    color = SysaTraColors.textTertiary, fontSize = 11.sp,
                )
                // 识别到的照片列表
                Text(stringResource(R.string.digit_albumpage_photos), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.digit_albumpage_hint), color = SysaTraColors.textTertiary, fontSize = 11.sp)

                // 两列网格，按行数给出固定高度（至少一行）
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.height((110 * ((batch.candidates.size + 1) / 2)).dp.coerceAtLeast(110.dp)),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The grid above is sized to (n + 1) / 2 rows of 110 dp. Three candidates give
                    // 2 rows and 220 dp, while an empty list gives 0, which coerceAtLeast raises
                    // to 110 dp. Items are keyed by id, and lazy grids require keys to be unique,
                    // so each tile's state follows its candidate when others are removed.
                    itemsIndexed(
                        items = batch.candidates,
                        key = { _, it -> it.id },
                    ) { idx, candidate ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(110.dp)
                                .clip(RoundedCornerShape(8.dp)),
                        ) {
                            // Crop fills the 110 dp tile and trims whatever overflows, so previews
                            // of any aspect ratio show as uniform tiles.
                            Image(
                                bitmap = candidate.previewImage.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            // The label idx + 1 matches the number drawn on the page outline for
                            // the same candidate, because both come from the order of
                            // batch.candidates.
                            Text(
                                stringResource(R.string.digit_albumpage_index, idx + 1),
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(6.dp),
                                color = SysaTraColors.surface,
                                fontSize = 11.sp,
                            )
                            // Removal filters a fresh copy of the list by id and passes batch.copy
                            // upward. Every candidate with that id is dropped, and the current
                            // batch object is left unchanged.
                            IconButton(
                                onClick = {
                                    // 移除此候选
                                    val mutable = batch.candidates.toMutableList()
                                    mutable.removeAll { it.id == candidate.id }
                                    onBatchChange(batch.copy(candidates = mutable))
                                },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(2.dp)
                                    .background(
                                        color = Color.Black.copy(alpha = 0.45f),
                                        shape = RoundedCornerShape(999.dp),
                                    ),
                            ) { ComposableSingletonsScanAlbumPageReviewScreenKt.removeOverlayIcon() }
                        }
                    }
                }
            }
            // 底部操作栏
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.background)
                    .digitizationBottomSafe()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Confirm hands over the candidates as the current batch holds them. The button is
                // disabled once every tile has been removed, so an empty list is never confirmed.
                Button(
                    onClick = { onConfirmBatch(batch.candidates) },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = batch.candidates.isNotEmpty(),
                    shape = RoundedCornerShape(SysaTraRadius.md.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SysaTraColors.primary,
                        contentColor = SysaTraColors.surface,
                    ),
                ) {
                    // The count in the label follows the remaining candidates, so it reads 2 after
                    // one of three has been removed.
                    Text(
                        stringResource(R.string.digit_albumpage_confirm, batch.candidates.size),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // This offers a way out of the split view; what handling the page as a single
                // photo means is left to the caller.
                TextButton(onClick = onTreatAsSingle, modifier = Modifier.fillMaxWidth()) {
                    ComposableSingletonsScanAlbumPageReviewScreenKt.treatAsSingleButtonText(this)
                }
            }
        }
    }
}
