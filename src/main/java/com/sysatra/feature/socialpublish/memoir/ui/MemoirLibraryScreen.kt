/*
 * Shows the saved memoir records as a list that the user can open or delete. Rows come from the
 * view model's state flow, and the screen asks for a reload when it enters composition. An empty
 * list shows a placeholder; otherwise each row is a card that opens the record on tap. A swipe
 * toward the start never removes the card itself: it stores the row in pendingDelete, which opens
 * a confirmation dialog. Only confirming that dialog calls viewModel.remove, and the row then
 * disappears when the flow sends an updated list.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.memoir.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.ui.SocialHubUiSpec
import java.util.Date

/**
 * 纪念册库：单列列表，封面 + 标题 + 日期；左滑删除，点按打开详情。
 */
@Composable
fun MemoirLibraryScreen(
    onNavigateBack: () -> Unit,
    onOpenRecord: (String) -> Unit,
    viewModel: MemoirLibraryViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so new lists are only collected while the screen is at
    // least started; each new list triggers recomposition.
    val rows by viewModel.rows.collectAsStateWithLifecycle()
    // The Unit key makes the reload run once each time this screen enters composition, not on
    // every recomposition; until it finishes, whatever list the flow already holds is shown.
    LaunchedEffect(Unit) { viewModel.reload() }
    
    val ctx = LocalContext.current
    // Remembered without keys, so one formatter built from the current context is reused for every
    // row across recompositions instead of being created per item.
    val df = remember { DateFormat.getMediumDateFormat(ctx) }
    // Null means no dialog; a non-null row drives the confirmation dialog below. Plain remember
    // means a staged deletion is lost on configuration change.
    var pendingDelete by remember { mutableStateOf<MemoirLibraryRowUi?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onNavigateBack) { } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background)
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        if (rows.isEmpty()) {
            // The placeholder is shown whenever the collected list is empty, whether or not a
            // reload has finished.
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The null content description makes accessibility services skip this decorative
                // icon.
                Icon(
                    Icons.Outlined.AutoStories,
                    contentDescription = null,
                    Modifier.size(40.dp),
                    tint = SysaTraColors.textTertiary
                )
                Text(
                    stringResource(R.string.memoir_library_empty),
                    modifier = Modifier.padding(top = 12.dp),
                    color = SysaTraColors.textSecondary,
                    style = SocialHubUiSpec.bodyTextStyle
                )
            }
        } else {
            // The Scaffold padding is applied as a modifier first, and the 16dp content padding
            // then sits inside it, so the first and last cards keep their margin when scrolled.
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by record id keeps each row's remembered swipe state with its record when
                // rows are removed or reordered; LazyColumn rejects duplicate keys, so ids must be
                // unique within the list.
                items(rows, key = { it.record.id }) { ui ->
                    val dismissState =
                        rememberSwipeToDismissBoxState(confirmValueChange = { value ->
                            if (value == SwipeToDismissBoxValue.EndToStart) {
                                // The callback always returns false, so the box springs back
                                // instead of settling as dismissed. The row stays visible until a
                                // confirmed deletion removes it from the list. The start-to-end
                                // direction is disabled below, so only this direction reaches
                                // here.
                                pendingDelete = ui
                            }
                            false
                        })
                    // The red delete background is drawn only while the drag is heading end to
                    // start, so an idle card shows no background.
                    SwipeToDismissBox(
                        state = dismissState,
                        backgroundContent = {
                            if (dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                                Box(
                                    Modifier.fillMaxSize()
                                        .background(
                                            SysaTraColors.error,
                                            RoundedCornerShape(14.dp)
                                        )
                                        .padding(horizontal = 20.dp),
                                    contentAlignment = Alignment.CenterEnd
                                ) {
                                    Text(
                                        stringResource(R.string.memoir_library_delete_action),
                                        color = SysaTraColors.surface,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        },
                        enableDismissFromStartToEnd = false,
                        content = {
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Only the record id is passed out; what opening a record
                                    // means is up to the caller.
                                    onOpenRecord(ui.record.id)
                                },
                                shape = RoundedCornerShape(14.dp),
                                color = SysaTraColors.surface,
                                shadowElevation = 0.5.dp,
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    MemoirThumb(
                                        ui.cover,
                                        null,
                                        64.dp,
                                        10.dp,
                                    )
                                    // Weight 1f gives this column all the row width left after the
                                    // thumbnail and the 12dp spacing, so long titles wrap inside
                                    // the card (up to two lines) instead of pushing the thumbnail
                                    // out.
                                    Column(Modifier.weight(1f)) {
                                        // ifBlank also catches whitespace-only titles, so a title
                                        // of "   " shows the untitled string rather than an
                                        // apparently empty line.
                                        val t = ui.record.title.ifBlank { stringResource(R.string.memoir_library_untitled) }
                                        Text(
                                            text = t,
                                            color = SysaTraColors.textPrimary,
                                            maxLines = 2,
                                            style = SocialHubUiSpec.heroTitleTextStyle,
                                        )
                                        // createdAtMillis is read as epoch milliseconds and
                                        // formatted in the device's default time zone; the date
                                        // and the photo count text are joined with " · " into one
                                        // secondary line.
                                        Text(
                                            text = listOf(
                                                df.format(Date(ui.record.createdAtMillis)),
                                                stringResource(R.string.memoir_library_photo_count, ui.photoCount)
                                            ).joinToString(" · "),
                                            modifier = Modifier.padding(top = 4.dp),
                                            color = SysaTraColors.textSecondary,
                                            style = SocialHubUiSpec.bodyTextStyle,
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    // The dialog exists only while a row is staged. A back press, an outside tap or the dismiss
    // button clears it without deleting. Confirming captures the staged row as p before calling
    // remove with its id, then clears the state so the dialog closes.
    pendingDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.remove(p.record.id)
                    pendingDelete = null
                }) { }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { } },
            title = { },
            text = { },
        )
    }
}
