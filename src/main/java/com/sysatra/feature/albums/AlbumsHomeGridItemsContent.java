/*
 * Supplies the content of each cell in a lazy album grid. invoke unboxes the grid index and change
 * flags and hands them to itemContent. itemContent reads the album at that index and collects its
 * cover presentation, unseen count, lifecycle counts, group count and print counts from the maps
 * and functions given at construction. The click action is kept in the composer and rebuilt only
 * when onAlbumClick or the album instance changes, so recompositions reuse the same
 * AlbumsHomeGridContentClick. Every other callback, the shimmer flag and storedRollingAlbumId pass
 * unchanged to AlbumGridTileInteractive.
 */
package com.sysatra.feature.albums;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.sysatra.core.model.AlbumDto;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * Item content of the albums home grid: one interactive tile per album.
 */
public final class AlbumsHomeGridItemsContent
        implements Function4<LazyGridItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Read by position with the grid index, so the grid must not ask for an index past this list's
     * size or get throws.
     */
    private final List<AlbumDto> items;
    private final Function1<AlbumDto, AlbumCoverPresentation> coverFor;
    /**
     * Keyed by album id; an id with no entry counts as zero unseen.
     */
    private final Map<String, Integer> sharedUnseenCounts;
    /**
     * Keyed by album id; an id with no entry gets a new default AlbumLifecycleCounts.
     */
    private final Map<String, AlbumLifecycleCounts> lifecycleCounts;
    private final boolean showsCoverShimmer;
    private final Function1<AlbumDto, Integer> groupCountFor;
    private final Function1<AlbumDto, AlbumPrintCounts> printCountsReader;
    private final Function1<AlbumDto, Unit> onAlbumClick;
    private final Function1<AlbumDto, Unit> onRequestDelete;
    private final Function1<AlbumDto, Unit> onRequestHidePhotosAndDelete;
    private final Function1<AlbumDto, Unit> onAddToHome;
    private final Function1<AlbumDto, Boolean> canDeleteAlbum;
    private final Function1<AlbumDto, Boolean> canHidePhotosAndDelete;
    private final String storedRollingAlbumId;

    public AlbumsHomeGridItemsContent(
            List<AlbumDto> items,
            Function1<AlbumDto, AlbumCoverPresentation> coverFor,
            Map<String, Integer> sharedUnseenCounts,
            Map<String, AlbumLifecycleCounts> lifecycleCounts,
            boolean showsCoverShimmer,
            Function1<AlbumDto, Integer> groupCountFor,
            Function1<AlbumDto, AlbumPrintCounts> printCountsReader,
            Function1<AlbumDto, Unit> onAlbumClick,
            Function1<AlbumDto, Unit> onRequestDelete,
            Function1<AlbumDto, Unit> onRequestHidePhotosAndDelete,
            Function1<AlbumDto, Unit> onAddToHome,
            Function1<AlbumDto, Boolean> canDeleteAlbum,
            Function1<AlbumDto, Boolean> canHidePhotosAndDelete,
            String storedRollingAlbumId) {
        this.items = items;
        this.coverFor = coverFor;
        this.sharedUnseenCounts = sharedUnseenCounts;
        this.lifecycleCounts = lifecycleCounts;
        this.showsCoverShimmer = showsCoverShimmer;
        this.groupCountFor = groupCountFor;
        this.printCountsReader = printCountsReader;
        this.onAlbumClick = onAlbumClick;
        this.onRequestDelete = onRequestDelete;
        this.onRequestHidePhotosAndDelete = onRequestHidePhotosAndDelete;
        this.onAddToHome = onAddToHome;
        this.canDeleteAlbum = canDeleteAlbum;
        this.canHidePhotosAndDelete = canHidePhotosAndDelete;
        this.storedRollingAlbumId = storedRollingAlbumId;
    }

    @Override
    public Unit invoke(LazyGridItemScope scope, Integer index, Composer composer, Integer changed) {
        // Unboxes both arguments, so a null index or flag value would throw before any composition
        // work.
        itemContent(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    /**
     * Starts dirty from the caller's flags and asks the composer about scope and index only when
     * those flags leave their bits clear, so a state the caller already reported is not compared
     * again.
     */
    private void itemContent(LazyGridItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq");
        int dirty = changed;
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Nothing changed since the last composition: keep the previous tile.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Tracing starts only while a trace is running and is closed by the matching check at the
        // end.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(699646206, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)");
        }
        AlbumDto item = items.get(index);
        // Opened after the skip check, so the early return leaves no group open; endReplaceGroup
        // below must stay paired with it.
        composer.startReplaceGroup(-1862085736);
        ComposerKt.sourceInformation(composer, "C*637@27375L23,629@26922L832:AlbumsScreen.kt#rscvnl");
        AlbumCoverPresentation presentation = coverFor.invoke(item);
        Integer unseen = sharedUnseenCounts.get(item.getId());
        // For example, no entry for the album's id gives 0, and an entry of 3 gives 3.
        int unseenCount = unseen != null ? unseen.intValue() : 0;
        AlbumLifecycleCounts lifecycle = lifecycleCounts.get(item.getId());
        if (lifecycle == null) {
            // Built anew on each composition of this tile rather than remembered.
            lifecycle = new AlbumLifecycleCounts();
        }
        Integer groupCount = groupCountFor.invoke(item);
        AlbumPrintCounts printCounts = printCountsReader.invoke(item);
        ComposerKt.sourceInformationMarkerStart(composer, 909777730, "CC(remember):AlbumsScreen.kt#9igjgp");
        // The non-short-circuit | makes both checks run every time, so each records its current
        // value in the composer even when the first already reports a change.
        boolean invalid = composer.changed(onAlbumClick) | composer.changedInstance(item);
        Object onClick = composer.rememberedValue();
        // Empty marks the first composition at this slot; a new click action is also built when
        // either input changed.
        if (invalid || onClick == Composer.Companion.getEmpty()) {
            onClick = new AlbumsHomeGridContentClick(onAlbumClick, item);
            composer.updateRememberedValue(onClick);
        }
        @SuppressWarnings("unchecked")
        Function0<Unit> onClickAction = (Function0<Unit>) onClick;
        ComposerKt.sourceInformationMarkerEnd(composer);
        // The delete, hide-and-delete and add-to-home callbacks and both predicates are passed as
        // is, shared by every tile; null fills four further parameters and false two flags.
        AlbumHomeComponentsKt.AlbumGridTileInteractive(item, presentation, unseenCount, lifecycle,
                showsCoverShimmer, groupCount, printCounts, onClickAction,
                onRequestDelete, null, onRequestHidePhotosAndDelete, null, onAddToHome,
                canDeleteAlbum, null, canHidePhotosAndDelete, null, false, false,
                storedRollingAlbumId, composer, 0, 0, 477696);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
