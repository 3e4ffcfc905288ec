/*
 * Renders a home-screen widget with Glance that shows one page of an album feed. SysaTraFeedWidget
 * loads a WidgetFeedGlanceSnapshot through WidgetFeedGlanceLoader, logs how long the load took,
 * and hands the snapshot to SysaTraFeedContent. SysaTraFeedContent picks one of three layouts: an
 * empty message when there is no thumbnail, a photo that opens the app when the snapshot is not
 * interactive, or the photo with InteractiveOverlay on top. The overlay's pager zones and reply
 * bar get their click actions from WidgetFeedActions, so paging and reacting go out as broadcasts.
 * Every other tap opens the snapshot's deep link through viewIntent.
 */
package com.sysatra.feature.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.ImageProvider
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.sysatra.core.widgetfeed.WidgetFeedPresentation
import com.sysatra.core.widgetfeed.WidgetReactionPreset

class SysaTraFeedWidget : GlanceAppWidget() {

    /**
     * SizeMode.Single composes one layout per widget, so size-dependent choices such as the
     * contributor badge use the width and height stored in the snapshot.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The snapshot is fully loaded before provideContent, so the composition only reads
        // finished data. nanoTime is monotonic, which suits measuring elapsed time.
        val t0 = System.nanoTime()
        val view = WidgetFeedGlanceLoader.load(context, id)
        // Integer division truncates to whole milliseconds, e.g. 12_700_000 ns gives 12.
        val loadMs = (System.nanoTime() - t0) / 1_000_000
        Log.i(
            "FNWidget",
            "provideGlance id=${view.appWidgetId} page=${view.pageIndex}/${view.pageCount} loadMs=$loadMs",
        )
        provideContent {
            SysaTraFeedContent(view)
        }
    }
}

/**
 * Renders the feed widget: a photo backdrop with an optional contributor badge and,
 * for interactive widgets, a reaction ticker, pager zones and a reply bar.
 */
@Composable
fun SysaTraFeedContent(snapshot: WidgetFeedGlanceSnapshot) {
    // The badge decision and the open-app action are computed once and shared by all three layouts
    // below.
    val context = LocalContext.current
    val showContributorBadge = WidgetFeedPresentation.showContributorBadge(
        snapshot.widgetWidthDp,
        snapshot.widgetHeightDp,
    )
    // openApp is the click action for every tap that is not a pager or reaction tap: the
    // empty-state column, the non-interactive cover and the middle zone of the overlay.
    val openApp = actionStartActivity(viewIntent(context, snapshot.deepLink))
    // Children of this Box are stacked in order, so the backdrop image is drawn first and each
    // later child sits on top of it and takes taps over it. The background color is the same in
    // day and night.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(WidgetCornerRadius)
            .appWidgetBackground()
            .background(ColorProvider(day = Color(0xFFFBF8F4), night = Color(0xFFFBF8F4))),
        contentAlignment = Alignment.Center,
    ) {
        val uri = snapshot.thumbnailUri
        // A null thumbnail means only the centred empty-state message is drawn, and tapping
        // anywhere on it opens the app.
        if (uri == null) {
            Column(
                modifier = GlanceModifier.fillMaxSize().padding(12.dp).clickable(openApp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = context.getString(R.string.widget_feed_empty),
                    style = TextStyle(
                        color = ColorProvider(day = Color(0xFF6B5E52), night = Color(0xFF6B5E52)),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
            // return@Box leaves the Box content early, so neither the badge nor any overlay is
            // added in the empty state.
            return@Box
        }

        // Backdrop photo.
        Image(
            provider = ImageProvider(uri),
            contentDescription = snapshot.albumName,
            modifier = GlanceModifier.fillMaxSize().cornerRadius(WidgetCornerRadius),
            contentScale = ContentScale.Crop,
        )

        val photo = snapshot.photo
        // A missing photo or contributor gives an empty name. Trimming before the check also hides
        // the badge for a name made only of spaces.
        val name = photo?.contributor?.name?.trim().orEmpty()
        if (showContributorBadge && name.isNotEmpty()) {
            Box(modifier = GlanceModifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
                // The 56 dp start inset equals the width of a pager hit zone in PagerHitZone.
                Text(
                    text = name,
                    modifier = GlanceModifier.padding(start = 56.dp, bottom = 40.dp),
                    style = TextStyle(
                        color = ColorProvider(day = Color.White, night = Color.White),
                        fontSize = 11.sp,
                    ),
                )
            }
        }

        if (!snapshot.interactive) {
            // An empty full-size box drawn last covers the photo and badge, so a tap anywhere on a
            // non-interactive widget opens the app.
            Box(modifier = GlanceModifier.fillMaxSize().clickable(openApp)) {}
            return@Box
        }

        // Interactive overlay: ticker + pager arrows + reply bar; open-app fills
        // the rest of the backdrop.
        InteractiveOverlay(snapshot = snapshot, openApp = openApp)
    }
}

@Composable
private fun InteractiveOverlay(
    snapshot: WidgetFeedGlanceSnapshot,
    openApp: Action,
) {
    val photo = snapshot.photo
    // Only the first entry of latestReactions is shown in the ticker. An empty or missing list
    // shows no ticker at all.
    val latest = photo?.latestReactions?.firstOrNull()
    if (latest != null) {
        Box(modifier = GlanceModifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
            Text(
                text = WidgetFeedPresentation.tickerText(latest),
                modifier = GlanceModifier
                    .padding(10.dp)
                    .cornerRadius(12.dp)
                    .background(ColorProvider(day = OverlayScrim, night = OverlayScrim))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                style = TextStyle(
                    color = ColorProvider(day = Color.White, night = Color.White),
                    fontSize = 11.sp,
                ),
            )
        }
    }

    val hasPrevious = snapshot.pageIndex > 0
    // For pageCount 3, pageIndex 0 enables only next and pageIndex 2 enables only previous. With
    // pageCount 0 or 1, both stay false and no arrow is drawn.
    val hasNext = snapshot.pageIndex < snapshot.pageCount - 1
    Column(
        modifier = GlanceModifier.fillMaxSize(),
        verticalAlignment = Alignment.Vertical.Top,
        horizontalAlignment = Alignment.Horizontal.Start,
    ) {
        val context = LocalContext.current
        // defaultWeight lets this row take all the height left after the reply bar or spacer below
        // it, so the hit zones span the photo above the bar.
        Row(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
            horizontalAlignment = Alignment.Horizontal.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pager hit zones on both sides; the middle opens the app.
            PagerHitZone(
                enabled = hasPrevious,
                context = context,
                appWidgetId = snapshot.appWidgetId,
                albumId = snapshot.albumId,
                delta = -1,
                glyph = "‹",
            )
            // This box takes the width left between the two 56 dp zones. Disabled zones keep their
            // width, so this area does not grow on the first or last page.
            Box(
                modifier = GlanceModifier
                    .defaultWeight()
                    .fillMaxHeight()
                    .clickable(openApp),
            ) {}
            PagerHitZone(
                enabled = hasNext,
                context = context,
                appWidgetId = snapshot.appWidgetId,
                albumId = snapshot.albumId,
                delta = 1,
                glyph = "›",
            )
        }
        // Bottom reply bar when the photo has a fingerprint to react to.
        val fingerprint = photo?.fingerprintId
        // The reply bar sends the fingerprint as the photo id of each reaction, so it is offered
        // only when there is a non-blank id to send.
        if (!fingerprint.isNullOrBlank()) {
            Box(
                modifier = GlanceModifier.fillMaxWidth().padding(bottom = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                ReplyBar(
                    context = context,
                    appWidgetId = snapshot.appWidgetId,
                    albumId = snapshot.albumId,
                    fingerprintId = fingerprint,
                )
            }
        } else {
            // Without the reply bar, this spacer keeps a small gap under the hit-zone row.
            Spacer(modifier = GlanceModifier.height(8.dp))
        }
    }
}

/**
 * Draws one 56 dp wide, full-height side strip. When enabled, the whole strip sends a page
 * broadcast with the given delta (-1 or 1 from the overlay) and shows the glyph in a small rounded
 * button at its centre.
 */
@Composable
private fun PagerHitZone(
    enabled: Boolean,
    context: Context,
    appWidgetId: Int,
    albumId: String,
    delta: Int,
    glyph: String,
) {
    val base = GlanceModifier.width(56.dp).fillMaxHeight()
    // A disabled zone is an empty box of the same size with no click action, so taps there do
    // nothing and the row keeps its shape.
    if (!enabled) {
        Box(modifier = base) {}
        return
    }
    Box(
        modifier = base.clickable(WidgetFeedActions.page(context, appWidgetId, albumId, delta)),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = GlanceModifier
                .size(PagerButtonSize)
                .cornerRadius(14.dp)
                .background(ColorProvider(day = OverlayScrim, night = OverlayScrim)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = glyph,
                style = TextStyle(
                    color = ColorProvider(day = Color.White, night = Color.White),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

/**
 * Draws one tappable emoji per preset in WidgetReactionPreset.compactSet, in that set's order.
 * Each emoji sends its own react broadcast carrying the preset code and the fingerprint as photo
 * id.
 */
@Composable
private fun ReplyBar(
    context: Context,
    appWidgetId: Int,
    albumId: String,
    fingerprintId: String,
) {
    Row(
        modifier = GlanceModifier
            .cornerRadius(16.dp)
            .background(ColorProvider(day = OverlayScrim, night = OverlayScrim))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WidgetReactionPreset.compactSet.forEach { preset ->
            Text(
                text = preset.emoji,
                modifier = GlanceModifier
                    .clickable(
                        WidgetFeedActions.react(
                            context,
                            appWidgetId,
                            albumId,
                            fingerprintId,
                            preset.code,
                        ),
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                style = TextStyle(
                    color = ColorProvider(day = Color.White, night = Color.White),
                    fontSize = 14.sp,
                ),
            )
        }
    }
}

private fun viewIntent(context: Context, deepLink: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
        // Setting the package restricts resolution of this ACTION_VIEW intent to activities of
        // this app, so the deep link is not offered to other apps.
        `package` = context.packageName
        // NEW_TASK is required when an activity is started from outside an activity, as a widget
        // click is. CLEAR_TOP removes activities above an existing instance of the target in its
        // task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

/**
 * Shared color behind the ticker, pager buttons and reply bar, the same in day and night.
 */
private val OverlayScrim = Color(0x33000000)

private val WidgetCornerRadius: Dp = 16.dp

private val PagerButtonSize: Dp = 28.dp
