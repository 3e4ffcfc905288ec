/*
 * Draws one lazy-list entry by index: it takes the ArticleBlock at that index and passes it to
 * MemoirReaderBlock with the refByAssetId and thumbs values from the MemoirReaderUiState. Composer
 * change tracking decides whether the body runs, and trace events bracket it while tracing is
 * active.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.sysatra.feature.socialpublish.domain.ArticleBlock

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

class ItemContentFunction(
    private val items: List<ArticleBlock>,
    private val uiStateDelegate: State<MemoirReaderUiState>,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // When the caller has not supplied a change state for scope or index, the composer is
        // asked and its answer is folded into dirty.
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips the body only when neither argument changed and the composer permits skipping.
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            composer.startReplaceGroup(194422046)
            sourceInformation(composer, "CP(1)*614@30472L289:MemoirReaderScreen.kt#ydhwdm")
            // The second argument is true only for a heading after the first entry: a heading at
            // index 0 gives false, and a heading at index 3 gives true.
            MemoirReaderBlock(
                items[index],
                index > 0 && items[index].kind == "heading",
                uiStateDelegate.value.refByAssetId,
                uiStateDelegate.value.thumbs,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
