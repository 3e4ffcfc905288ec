/*
 * Lets the user choose which album a placed feed widget shows. onCreate reads the widget id and
 * sets a cancelled result up front. It then builds the album list from the store's album index and
 * pre-selects the album already stored for this widget. The selection lives in Compose state, and
 * the confirm button passes it to confirm. confirm stores the placed album id and emits a
 * PhotosChanged event before the Glance update and result step. AlbumChoiceRow draws each album in
 * the list.
 */
package com.sysatra.feature.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.lifecycleScope
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraTheme
import com.sysatra.core.widgetfeed.WidgetAlbumIndexEntry
import com.sysatra.core.widgetfeed.WidgetFeedStore
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * A selectable album row with a radio button and the album name.
 */
@Composable
fun AlbumChoiceRow(
    entry: WidgetAlbumIndexEntry,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = SysaTraColors
    // The row and its RadioButton both call onClick, so a tap anywhere on the row selects the
    // album. Selected rows get the primarySubtle background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) {
                    colors.primarySubtle
                } else {
                    colors.surface
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = colors.primary,
                unselectedColor = colors.textTertiary,
            ),
        )
        Spacer(Modifier.width(4.dp))
        // weight(1f) gives the name all remaining width of the row after the radio button and
        // spacer.
        Text(
            text = entry.name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 16.sp,
        )
    }
}

/**
 * Configuration screen launched when the user places the SysaTra Feed
 * widget. Lets the user pick which album the widget should display.
 *
 * When the user confirms an album, we update Glance, set RESULT_OK, and
 * finish. Otherwise RESULT_CANCELED stays set.
 */
@AndroidEntryPoint(ComponentActivity::class)
class SysaTraFeedWidgetConfigureActivity : Hilt_SysaTraFeedWidgetConfigureActivity() {

    /**
     * Hilt injects these fields inside super.onCreate, so onCreate can use them only after that
     * call.
     */
    @Inject lateinit var store: WidgetFeedStore
    @Inject lateinit var eventBus: AlbumLifecycleEventBus

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // When the launching intent carries no widget id, getIntExtra returns
        // INVALID_APPWIDGET_ID, which the check below treats as a reason to close.
        val appWidgetId = intent
            .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        // Default RESULT_CANCELED so any back-press / system-cancel
        // discards the bind. We flip to RESULT_OK only after the user
        // actively confirms.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId,
        ))

        // With no valid id there is no widget to configure, so the host receives the cancelled
        // result set above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // choices is computed once per onCreate, so albums added while the screen is open appear
        // only after it is recreated.
        val choices = selectableAlbums()
        // Pre-select the album already placed on this widget, falling back
        // to the first selectable album.
        val placedAlbumId = store.placedAlbumId(appWidgetId)
        // The stored id goes through store.resolveAlbumId before use. A blank result leads to the
        // fallback, and with no choices at all the selection stays blank, which keeps the button
        // disabled.
        val initialSelection = store
            .resolveAlbumId(placedAlbumId ?: "")
            .ifBlank { choices.firstOrNull()?.albumId.orEmpty() }

        setContent {
            SysaTraTheme {
                // remember keyed on initialSelection keeps the user's pick across recompositions.
                // The state resets only when initialSelection changes.
                val selected = remember(initialSelection) {
                    mutableStateOf(initialSelection)
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(SysaTraColors.background)
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                ) {
                    Text(
                        text = getString(R.string.widget_feed_configure_title),
                        color = SysaTraColors.textPrimary,
                        fontSize = 22.sp,
                    )
                    Text(
                        text = getString(R.string.widget_feed_configure_subtitle),
                        color = SysaTraColors.textSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    )

                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    ) {
                        // An empty list shows one message item instead of rows. canConfirm is then
                        // false, so the button stays disabled.
                        if (choices.isEmpty()) {
                            item {
                                Text(
                                    text = getString(R.string.widget_feed_configure_empty),
                                    color = SysaTraColors.textSecondary,
                                    modifier = Modifier.padding(vertical = 24.dp),
                                )
                            }
                        } else {
                            // albumId is the item key, and a LazyColumn does not accept two items
                            // with the same key. That is why selectableAlbums removes duplicate
                            // ids.
                            items(choices, key = { it.albumId }) { choice ->
                                AlbumChoiceRow(
                                    entry = choice,
                                    selected = selected.value == choice.albumId,
                                    onClick = { selected.value = choice.albumId },
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // For example, two albums with "b" selected enable the button, while no albums
                    // or a blank selection disable it.
                    val canConfirm = choices.isNotEmpty() && selected.value.isNotBlank()
                    Button(
                        onClick = {
                            val target = selected.value.ifBlank {
                                choices.firstOrNull()?.albumId.orEmpty()
                            }
                            if (target.isNotBlank()) confirm(appWidgetId, target)
                        },
                        enabled = canConfirm,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = SysaTraColors.primary,
                            contentColor = SysaTraColors.surface,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                    ) {
                        Text(
                            text = getString(R.string.widget_feed_configure_confirm),
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }

    /**
     * Reads the album index for the store's rolling album id and returns the entries usable as
     * choices, keeping the index order.
     */
    private fun selectableAlbums(): List<WidgetAlbumIndexEntry> {
        // Albums with a non-blank id and name, first occurrence per id.
        val rolling = store.rollingAlbumId()
        val index = store.readAlbumIndex(rolling)
        // The filter runs before distinctBy, which keeps the first entry per id. For example,
        // [(a,"Trip"), (a,"Trip 2"), (b,"")] becomes [(a,"Trip")], because b is dropped for its
        // blank name.
        return index.albums
            .filter { it.albumId.isNotBlank() && it.name.isNotBlank() }
            .distinctBy { it.albumId }
    }

    private fun confirm(appWidgetId: Int, albumId: String) {
        // The choice is written before Glance is updated, so the redraw that follows loads the
        // newly placed album.
        store.setPlacedAlbumId(appWidgetId, albumId)
        // Signal a photos change to listeners.
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(""))
        // The Glance update suspends, so it runs in lifecycleScope. If the activity is destroyed
        // before the coroutine finishes, it is cancelled and RESULT_OK is never set.
        lifecycleScope.launch {
            // runCatching absorbs any failure of the GlanceId lookup or the update, so the widget
            // is still confirmed with RESULT_OK even when the redraw fails.
            runCatching {
                val manager = GlanceAppWidgetManager(this@SysaTraFeedWidgetConfigureActivity)
                // getGlanceIdBy maps the AppWidgetManager id to the GlanceId that update needs.
                val glanceId = manager.getGlanceIdBy(appWidgetId)
                SysaTraFeedWidget().update(this@SysaTraFeedWidgetConfigureActivity, glanceId)
            }
            // The result extra repeats the widget id, as the cancelled result set in onCreate
            // does.
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
            )
            finish()
        }
    }
}
