package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot

/**
 * Hiding the sheet is refused in LOADING.
 */
enum class LongformSheetStage {
    GENERATE,
    LOADING,
    ;

}

@Composable
fun LongformEntryDialog(
    mediaIds: List<Long>,
    onDismiss: () -> Unit,
    style: LongformArticleStyle = LongformArticleStyle.OTHER,
    draftTitle: String = "",
    maxChars: Int = 1500,
    minChars: Int = 0,
    coverImageUrl: String? = null,
    allowComments: Boolean = false,
    sourceId: String? = null,
    keyFacts: List<KeyFactValue> = emptyList(),
    onGenerate: (LongformArticleStyle, String, Int, List<KeyFactValue>) -> Unit = { _, _, _, _ -> },
    onApplied: (LongformDraftPreviewSnapshot) -> Unit = {},
    model: LongformArticleEntryViewModel = hiltViewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Held across recompositions so the same pair is not reported again when the effect keys drop
    // to null and return to an earlier pair.
    var lastAppliedKey by remember { mutableStateOf<String?>(null) }
    // Report each applied (variant, draft token) pair only once.
    LaunchedEffect(state.appliedVariant?.id, state.appliedDraft?.token) {
        // Nothing is reported until both the variant and the draft are present.
        val variant = state.appliedVariant ?: return@LaunchedEffect
        val draft = state.appliedDraft ?: return@LaunchedEffect
        // For example, variant id 7 with token "t1" gives "7:t1".
        val key = "${variant.id}:${draft.token}"
        if (key == lastAppliedKey) return@LaunchedEffect
        lastAppliedKey = key
        onApplied(
            LongformDraftPreviewSnapshot(
                title = variant.title,
                blocks = variant.blocks,
                imagePool = draft.imagePool,
                targetPreset = state.targetPreset,
                token = draft.token,
            ),
        )
    }
    // Swipe and scrim taps cannot hide the sheet while the stage is LOADING; every other sheet
    // change, and hiding in any other stage, is allowed.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false,
        confirmValueChange = { value ->
            value != SheetValue.Hidden || state.stage != LongformSheetStage.LOADING
        },
    )
    ModalBottomSheet(
        onDismissRequest = {
            when (state.stage) {
                // Dismissing while a draft is being generated cancels the generation.
                LongformSheetStage.LOADING -> model.cancelGeneration()
                else -> {
                    model.consume()
                    onDismiss()
                }
            }
        },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        longformEntryRecompose(
            mediaIds = mediaIds,
            uiState = state,
            model = model,
            onGenerate = onGenerate,
            onDismiss = onDismiss,
            style = style,
            draftTitle = draftTitle,
            maxChars = maxChars,
            minChars = minChars,
            coverImageUrl = coverImageUrl,
            allowComments = allowComments,
            sourceId = sourceId,
            keyFacts = keyFacts,
        )
    }
}
