/*
 * Shows a saved longform article draft so it can be previewed, regenerated, copied, opened in the
 * browser, marked published or forked to another preset. LongformDraftResumeScreen binds the view
 * model to the draft token, collects its state and keeps four local open flags. It passes the
 * state holder and those flags to LongformDraftResumeScreenContent, whose sections read the state
 * and call view-model actions. The screen itself opens the preview, segment-copy, variant-picker,
 * credit-confirm and paywall overlays from the same state. Image refs become URIs through
 * resolveImageUri, which prefers a local asset record over the pool URL, and compose URLs are
 * normalized before they are copied or opened.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleDraftLifecycle
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.domain.LongformArticleChunkSplitter
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformComposeUrl
import com.sysatra.feature.socialpublish.service.LongformDraftResumeContext

/**
 * The view model defaults to a Hilt-provided instance. onDraftLoaded is the callback handed to
 * applyCachedVariant when a cached variant is chosen.
 */
@Composable
fun LongformDraftResumeScreen(
    draftToken: String,
    onNavigateBack: () -> Unit,
    listItem: ArticleDraftListItem? = null,
    resumeContext: LongformDraftResumeContext? = null,
    onDraftLoaded: (ArticleDraftResponse) -> Unit = {},
    viewModel: LongformDraftResumeViewModel = hiltViewModel(),
) {
    // The State holder, not just its value, is passed to child composables and click helpers. They
    // read uiState.value when invoked, so they see the latest flags such as isForking or
    // isApplyingVariant rather than a value captured at an earlier composition.
    val uiStateHolder = viewModel.state.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val context = LocalContext.current

    // Remembered flags survive recomposition but not the composable leaving composition. Going by
    // how they are passed on, publishDialogOpen shows the preview dialog and publishSheetOpen
    // shows the segment copy sheet. extraSheetOpen becomes the copied-label flag of the compose
    // URL row, and extraDialogOpen becomes the expansion flag of the fork preset menu.
    val publishDialogOpen = remember { mutableStateOf(false) }
    val publishSheetOpen = remember { mutableStateOf(false) }
    val extraSheetOpen = remember { mutableStateOf(false) }
    val extraDialogOpen = remember { mutableStateOf(false) }

    // Both values come from the view model state, not straight from the listItem parameter. When
    // the state has no loaded draft, loaded is null, and every overlay that needs it stays hidden.
    val item = uiState.item
    val loaded = uiState.loadedDraft

    // True while the draft, taken from the loaded response or else the list item, is unpublished.
    val isDraftLifecycle = !uiState.markedPublished &&
        (loaded?.lifecycle ?: item?.lifecycle) == ArticleDraftLifecycle.DRAFT.rawValue

    // This is the image count for the draft hint: the resume context's ordered ref count, else the
    // list item's imageCount, else 0. For example, 3 refs give 3 even if imageCount is 5. With no
    // source at all it is 0, and if the expiry text is also empty, the hint row and its divider
    // are left out.
    val persistedImageCount = resumeContext?.orderedRefs?.size ?: item?.imageCount ?: 0

    // Missing pool, attachments or records become empty lists, so resolveImageUri only ever
    // receives non-null lists.
    val loadedImagePool = loaded?.imagePool.orEmpty()
    val publishAttachments = resumeContext?.orderedRefs.orEmpty()
    val publishRecords = resumeContext?.records.orEmpty()

    // The lambda is keyed on the three lists, so it is rebuilt, along with every overlay that uses
    // it, when the pool or the context's refs or records change. With unchanged lists, the same
    // instance is reused across recompositions.
    val imageUriForRef = remember(loadedImagePool, publishAttachments, publishRecords) {
        { ref: String -> resolveImageUri(loadedImagePool, publishAttachments, publishRecords, ref) }
    }

    // bind runs once per draftToken. A new listItem or resumeContext with the same token does not
    // rebind. A token change cancels the previous effect before binding again.
    LaunchedEffect(draftToken) {
        viewModel.bind(draftToken, listItem, resumeContext)
    }

    // Visibility follows showCaptionPaywall. Both supplied action callbacks only dismiss the
    // paywall through the view model, and the other two arguments are fixed.
    CaptionCreditsPaywallDialogs(
        uiState.showCaptionPaywall,
        { viewModel.dismissPaywall() },
        false,
        {},
        { viewModel.dismissPaywall() },
    )

    // The segment copy sheet needs the loaded draft. Unresolved image refs become Uri.EMPTY so the
    // sheet always receives a Uri, and finishing a copy there reports through
    // markPublishedAfterCopy.
    if (publishSheetOpen.value && loaded != null) {
        LongformSegmentCopySheet(
            loaded.title,
            loaded.blocks,
            loaded.imagePool,
            loaded.targetPreset,
            { publishSheetOpen.value = false },
            loaded,
            viewModel::markPublishedAfterCopy,
            { ref -> imageUriForRef(ref) ?: Uri.EMPTY },
        )
    }

    // This is the full-screen preview of the loaded draft. Dismissing it clears publishDialogOpen,
    // the same flag the preview row in the content sets.
    if (publishDialogOpen.value && loaded != null) {
        Dialog(
            onDismissRequest = { publishDialogOpen.value = false },
            properties = socialFullScreenDialogProperties(),
        ) {
            ResumePreviewSlot(loaded, imageUriForRef, publishDialogOpen)
        }
    }

    // Both conditions are required because ForkVariantSheet unwraps forkPendingDraft with !!.
    // Dismissing goes through the view model rather than a local flag.
    if (uiState.showForkVariantPicker && uiState.forkPendingDraft != null) {
        Dialog(
            onDismissRequest = { viewModel.dismissForkVariantPicker() },
            properties = socialFullScreenDialogProperties(),
        ) {
            ForkVariantSheet(viewModel, context, imageUriForRef, uiStateHolder)
        }
    }
    // Cached variants open only when a draft is loaded and at least one variant exists. The chosen
    // variant is applied with onDraftLoaded as its callback.
    if (uiState.showVariantPicker &&
        loaded != null &&
        uiState.cachedVariants.isNotEmpty()
    ) {
        Dialog(
            onDismissRequest = { viewModel.dismissVariantPicker() },
            properties = socialFullScreenDialogProperties(),
        ) {
            CachedVariantSheet(loaded, viewModel, onDraftLoaded, imageUriForRef, uiStateHolder)
        }
    }

    // The top bar's close and cancel buttons both call onNavigateBack. The content receives the
    // screen's flags positionally, so the argument order here decides which flag each section
    // drives.
    Scaffold(
        topBar = {
            ResumeTopBar(onNavigateBack)
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        LongformDraftResumeScreenContent(
            isDraftLifecycle,
            item,
            persistedImageCount,
            uiStateHolder,
            loaded,
            context,
            viewModel,
            publishDialogOpen,
            publishSheetOpen,
            extraSheetOpen,
            extraDialogOpen,
            padding,
        )
    }

    // This is the price shown in the confirmation. It is the state's regenerateCredits when known,
    // otherwise regenerateTextCredits of the draft's target length, with 1500 used when no draft
    // is loaded or its length is null.
    if (uiState.showCreditSpendConfirm) {
        LongformCreditSpendConfirmDialog(
            uiState.regenerateCredits
                ?: LongformJobBillingSpec.regenerateTextCredits(
                    uiState.loadedDraft?.targetTextLength ?: 1500,
                ),
            uiState.initialCreditsRemaining,
            { viewModel.confirmRegenerate() },
            { viewModel.dismissCreditSpendConfirm() },
        )
    }

    // Emitted last, after the Scaffold and all dialogs, while regeneration runs. It shows the
    // state's progressNotice.
    if (uiState.isRegenerating) {
        LongformGenerationProgressOverlay(uiState.progressNotice)
    }
}

// The preview dialog slot, the fork and cached variant sheets and the top bar of the resume screen.
@Composable
internal fun ResumePreviewSlot(
    response: ArticleDraftResponse,
    resolveImageUri: (String) -> Uri?,
    previewVisible: MutableState<Boolean>,
) {
    EnableFullScreenDialogWindowInsets()
    // The dialog title is the fixed resume-preview string, while the article title inside comes
    // from the draft response.
    val articleTitle = stringResource(LongformArticleCopy.resumePreviewRes())
    // onDismiss is remembered without keys. That holds because it only writes the passed
    // MutableState, which the screen remembers for as long as it stays composed.
    LongformVariantPreviewDialog(
        title = articleTitle,
        articleTitle = response.title,
        blocks = response.blocks,
        imagePool = response.imagePool,
        preset = response.targetPreset,
        imageUriResolver = resolveImageUri,
        onDismiss = remember { { previewVisible.value = false } },
    )
}

/**
 * Picker over the fork variants in state, using the pending fork draft's image pool and the fork
 * preset. Picking a variant calls applyForkVariant, whose callback opens the URL it receives in
 * the browser. The select lambda is remembered per view model and context. The !! relies on the
 * screen opening this sheet only while forkPendingDraft is set.
 */
@Composable
private fun ForkVariantSheet(
    viewModel: LongformDraftResumeViewModel,
    context: Context,
    resolveImageUri: (String) -> Uri?,
    uiState: State<LongformDraftResumeUiState>,
) {
    EnableFullScreenDialogWindowInsets()
    val state = uiState.value
    val draft = state.forkPendingDraft!!
    LongformVariantPickerSheet(
        variants = state.forkVariants,
        imagePool = draft.imagePool,
        preset = state.forkPreset,
        onSelect = remember(viewModel, context) {
            { variant: LongformGenerateVariant ->
                viewModel.applyForkVariant(variant) { url -> LongformBrowserLauncher.openComposeUrl(context, url) }
            }
        },
        onDismiss = remember(viewModel) { viewModel::dismissForkVariantPicker },
        resolveImageUri = resolveImageUri,
    )
}

/**
 * Picker over the cached variants of the loaded draft, using its image pool and target preset. A
 * choice goes to applyCachedVariant together with the screen's onDraftLoaded callback, received
 * here as onApplyToVideo. Dismissing calls dismissVariantPicker.
 */
@Composable
private fun CachedVariantSheet(
    response: ArticleDraftResponse,
    viewModel: LongformDraftResumeViewModel,
    onApplyToVideo: (ArticleDraftResponse) -> Unit,
    resolveImageUri: (String) -> Uri?,
    uiState: State<LongformDraftResumeUiState>,
) {
    EnableFullScreenDialogWindowInsets()
    val state = uiState.value
    LongformVariantPickerSheet(
        variants = state.cachedVariants,
        imagePool = response.imagePool,
        preset = response.targetPreset,
        onSelect = remember(viewModel, onApplyToVideo) {
            { variant: LongformGenerateVariant -> viewModel.applyCachedVariant(variant, onApplyToVideo) }
        },
        onDismiss = remember(viewModel) { viewModel::dismissVariantPicker },
        resolveImageUri = resolveImageUri,
    )
}

// Both the close icon and the cancel action leave the screen through onBack.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResumeTopBar(onBack: () -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text(stringResource(R.string.longform_draft_resume_title)) },
        navigationIcon = { ResumeNavIcon(onBack) },
        actions = { ResumeTopBarAction(onBack) },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = SysaTraColors.background,
        ),
    )
}

@Composable
private fun ResumeNavIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
    }
}

@Composable
private fun RowScope.ResumeTopBarAction(onBack: () -> Unit) {
    TextButton(onClick = onBack) {
        Text(stringResource(R.string.action_cancel))
    }
}

// Scrollable content of the resume screen with its grouped sections.
@Composable
internal fun LongformDraftResumeScreenContent(
    isAuthed: Boolean,
    draftItem: ArticleDraftListItem?,
    totalCount: Int,
    state: State<LongformDraftResumeUiState>,
    response: ArticleDraftResponse?,
    context: Context,
    model: LongformDraftResumeViewModel,
    showPreviewWebView: MutableState<Boolean>,
    showHtmlWebView: MutableState<Boolean>,
    showMergedPreview: MutableState<Boolean>,
    showForkPopup: MutableState<Boolean>,
    contentPadding: PaddingValues,
) {
    // Scaffold insets are applied before verticalScroll, so the bars stay outside the scrolled
    // area. The 16/12 dp padding after it scrolls with the sections, which are spaced 18 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumeSectionRes())) {
            // Without a list item, this section shows only its title.
            if (draftItem != null) {
                // The divider is drawn exactly when the hint row below is shown, using the same
                // condition.
                LongformGroupedRow(
                    showDivider = totalCount > 0 || draftItem.expiresAtISO.isNotEmpty(),
                ) {
                    // An empty title falls back to a fixed placeholder text.
                    Text(
                        text = draftItem.title.ifEmpty { "无标题" },
                        style = MaterialTheme.typography.bodyLarge,
                        color = SysaTraColors.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    if (state.value.isPaid) {
                        DraftPaidBadge(state.value.paidCredits)
                    }
                }
                if (totalCount > 0 || draftItem.expiresAtISO.isNotEmpty()) {
                    // Built from the image count and the expiry text. For example, 0 images and an
                    // empty expiry skip this row entirely.
                    LongformGroupedHintRow(
                        text = LongformArticleCopy.draftListSubtitle(LocalContext.current.resources, totalCount, draftItem.expiresAtISO),
                        false,
                    )
                }
            }
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumePreviewRes())) {
            // The two flags passed here are the screen's publishDialogOpen and publishSheetOpen.
            // The preview row opens the preview dialog, and the segment copy entry opens the
            // segment copy sheet.
            LongformDraftResumePreviewSection(response, context, model, state, showPreviewWebView, showHtmlWebView)
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumeWebRes())) {
            // extraSheetOpen arrives here and is used as the copied state of the compose URL row,
            // not as a sheet.
            SectionActions(context, draftItem, response, showMergedPreview)
        }

        // isAuthed carries the screen's isDraftLifecycle. This section appears only for a draft
        // lifecycle and disappears once the state reports markedPublished.
        if (isAuthed) {
            LongformGroupedSection(title = stringResource(LongformArticleCopy.markPublishedSectionRes())) {
                MarkPublishedSection(state, model)
            }
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.forkSectionRes())) {
            // extraDialogOpen arrives here and controls the fork preset dropdown.
            ForkSection(state, model, context, showForkPopup)
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumeSupplementRes())) {
            Column {
            }
        }

        // Shows the state's last notice, if any, below all sections.
        state.value.message?.let { msg ->
            Text(
                text = longformNoticeText(msg),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }

        // Adds the navigation bar inset plus 96 dp at the end, so the last section can scroll
        // clear of the bottom edge.
        Spacer(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 96.dp))
    }
}

// Content of the resume card's grouped section: loading, error, preview and empty
// states, with the copy, segmented-copy and variant rows and the regenerate button.
@Composable
private fun ColumnScope.LongformDraftResumePreviewSection(
  response: ArticleDraftResponse?,
  context: Context,
  model: LongformDraftResumeViewModel,
  uiStateHolder: State<LongformDraftResumeUiState>,
  showPreview: MutableState<Boolean>,
  showSegmentedCopy: MutableState<Boolean>,
) {
  val uiState by uiStateHolder
  // Branches are checked in order. Loading wins over an error, an error wins over content, and a
  // response without blocks shows the empty hint.
  if (uiState.isLoadingDraft) {
    LongformGroupedRow(showDivider = false) {
      CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    }
  } else if (uiState.loadError != null) {
    // checkNotNull is needed because uiState is a delegated property, which Kotlin cannot smart
    // cast after the null check above.
    LongformGroupedHintRow(longformNoticeText(checkNotNull(uiState.loadError)), false)
  } else if (response != null && response.blocks.isNotEmpty()) {
    // Inside this branch, response is non-null with at least one block. The row shows the block
    // count and preset label, and opens the preview dialog.
    LongformGroupedNavRow(
      title = stringResource(LongformArticleCopy.resumeOpenPreviewRes()),
      subtitle = LongformArticleCopy.variantBlockCount(LocalContext.current.resources, response.blocks.size),
      trailing = LongformArticleCopy.presetLabel(context.resources, response.targetPreset),
      showDivider = true,
      onClick = remember { { showPreview.value = true } },
    )
    LongformGroupedRow(showDivider = true) {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          stringResource(LongformArticleCopy.resumeRegenerateHintRes()),
          color = SysaTraColors.TextSecondary,
          style = MaterialTheme.typography.bodySmall,
        )
        // Regeneration is offered only when a resume context exists and neither a load nor a
        // regeneration is in progress.
        Button(
          onClick = model::requestRegenerate,
          modifier = Modifier.fillMaxWidth(),
          enabled = !uiState.isRegenerating && !uiState.isLoadingDraft && uiState.hasResumeContext,
          colors = ButtonDefaults.buttonColors(containerColor = SysaTraColors.Primary),
        ) {
          if (uiState.isRegenerating) {
            CircularProgressIndicator(
              modifier = Modifier.padding(end = 8.dp),
              color = Color.White,
              strokeWidth = 2.dp,
            )
          }
          // Shows the credit price when known, otherwise the plain label.
          val label =
            uiState.regenerateCredits?.let { credits ->
              LongformArticleCopy.resumeRegeneratePriced(LocalContext.current.resources, credits)
            } ?: stringResource(LongformArticleCopy.resumeRegenerateRes())
          Text(label, fontWeight = FontWeight.SemiBold)
        }
      }
    }
    // The label switches once copiedMarkdown is set. Dividers are chained so only the last of the
    // copy, segment copy and variant rows lacks one. For example, with no segmenting needed and no
    // cached variants, the copy row is last and has none.
    LongformGroupedActionRow(
      label =
        if (uiState.copiedMarkdown) {
          stringResource(LongformArticleCopy.copiedMarkdownRes())
        } else {
          stringResource(LongformArticleCopy.copyMarkdownRes())
        },
      onClick = { copyMarkdownToClipboard(model, context) },
      showDivider =
        LongformArticleChunkSplitter.needsSegmentedCopy(response.blocks) || uiState.cachedVariants.isNotEmpty(),
    )
    // Segmented copy appears only when the splitter reports that the blocks need it. The same
    // check decides the copy row's divider above.
    if (LongformArticleChunkSplitter.needsSegmentedCopy(response.blocks)) {
      LongformGroupedRow(showDivider = uiState.cachedVariants.isNotEmpty()) {
        SegmentCopyRowContent(response, showSegmentedCopy)
      }
    }
    // The row shows how many cached variants exist. A tap re-checks isApplyingVariant before
    // opening the picker.
    if (uiState.cachedVariants.isNotEmpty()) {
      LongformGroupedNavRow(
        title = stringResource(LongformArticleCopy.changeVariantRes()),
        trailing = LongformArticleCopy.variantBatchCount(LocalContext.current.resources, uiState.cachedVariants.size),
        showDivider = false,
        onClick = { showVariantPickerUnlessApplying(model, uiStateHolder) },
      )
    }
  } else {
    LongformGroupedHintRow(stringResource(LongformArticleCopy.resumePreviewEmptyRes()), false)
  }
}

/**
 * Copies only when copyMarkdown returns text. On null, nothing reaches the clipboard and
 * markCopied is not called, so the row label stays unchanged.
 */
fun copyMarkdownToClipboard(viewModel: LongformDraftResumeViewModel, context: Context) {
    viewModel.copyMarkdown()?.let { md ->
        LongformClipboard.copyMarkdown(context, md)
        viewModel.markCopied()
    }
}

/**
 * Entry point for segmented copying. The tappable label sets the flag that opens the screen's
 * segment copy sheet, and the hint below is built from the number of images in the draft's pool.
 */
@Composable
private fun RowScope.SegmentCopyRowContent(
    detail: ArticleDraftResponse,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val buttonLabelStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp)
        val addinCopy = LongformArticleCopy
        val context = LocalContext.current
        val res = context.resources
        val hintText = addinCopy.segmentCopyRecommendHint(res, detail.imagePool.count())
        Text(
            text = stringResource(LongformArticleCopy.segmentCopyStartRes()),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showSegmentCopyDialog.value = true },
            color = SysaTraColors.primary,
            style = buttonLabelStyle,
        )
    Text(
        text = hintText,
        color = SysaTraColors.textTertiary,
        style = MaterialTheme.typography.bodySmall,
    )
    }

}

// The variant picker stays closed while a variant is still being applied.
private fun showVariantPickerUnlessApplying(
    viewModel: LongformDraftResumeViewModel,
    uiState: State<LongformDraftResumeUiState>,
) {
    // The holder is read when the row is tapped, not when the lambda was built, so the check uses
    // the current flag.
    if (!uiState.value.isApplyingVariant) {
        viewModel.showVariantPicker()
    }
}

/**
 * Web section with two rows that open the compose URL in the browser and one row that copies it.
 * Both open rows delegate to openComposeUrl with the same arguments, so they behave the same.
 * Their click lambdas are remembered per context, list item and draft.
 */
@Composable
private fun ColumnScope.SectionActions(
    context: Context,
    item: ArticleDraftListItem?,
    detail: ArticleDraftResponse?,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    LongformGroupedActionRow(
        label = stringResource(LongformArticleCopy.openWebWorkspaceRes()),
        onClick = remember(context, item, detail) {
            { openComposeUrlFromOpenRow(context, item, detail) }
        },
    )
    LongformGroupedActionRow(
        label = stringResource(LongformArticleCopy.openInSafariRes()),
        onClick = remember(context, item, detail) {
            { openComposeUrlFromSafariRow(context, item, detail) }
        },
    )
    LongformGroupedRow(showDivider = false) {
        ComposeUrlRow(detail, item, context, showSegmentCopyDialog)
    }
}

private fun openComposeUrlFromOpenRow(
    context: Context,
    item: ArticleDraftListItem?,
    detail: ArticleDraftResponse?,
) {
    openComposeUrl(context, item, detail)
}

private fun openComposeUrlFromSafariRow(
    context: Context,
    item: ArticleDraftListItem?,
    detail: ArticleDraftResponse?,
) {
    openComposeUrl(context, item, detail)
}

/**
 * Copy row for the compose URL. showSegmentCopyDialog here is the screen's extraSheetOpen, and it
 * only switches the label to its copied form after a copy.
 */
@Composable
private fun RowScope.ComposeUrlRow(
    detail: ArticleDraftResponse?,
    item: ArticleDraftListItem?,
    context: Context,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val labelRes = if (showSegmentCopyDialog.value) {
            LongformArticleCopy.copiedComposeUrlRes()
        } else {
            LongformArticleCopy.copyComposeUrlRes()
        }
        val labelStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp)
        // The click lambda is keyed on the draft, list item and context, so a copy uses the
        // current URLs rather than ones captured at an earlier composition.
        Text(
            text = stringResource(labelRes),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(detail, item, context) {
                        { copyComposeUrl(detail, item, context, showSegmentCopyDialog) }
                    },
                ),
            color = SysaTraColors.primary,
            style = labelStyle,
        )
        Text(
            text = stringResource(LongformArticleCopy.copyComposeUrlHintRes()),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Prefers the loaded draft's compose URL and falls back to the list item's.
private fun copyComposeUrl(
    detail: ArticleDraftResponse?,
    item: ArticleDraftListItem?,
    context: Context,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    // The fallback triggers only on null. An empty composeURL on the loaded draft is passed to
    // normalize as it is, and with neither source an empty string is passed.
    val resolved = LongformComposeUrl.normalize(detail?.composeURL ?: item?.composeURL ?: "")
    // When normalize returns null or an empty string, nothing is copied and the label stays
    // unchanged.
    if (resolved.isNullOrEmpty()) {
        return
    }
    LongformClipboard.copyText(context, resolved, "longform-compose-url")
    // Set after the clipboard call, which switches the row to its copied label.
    showSegmentCopyDialog.value = true
}

@Composable
private fun ColumnScope.MarkPublishedSection(
    uiState: State<LongformDraftResumeUiState>,
    model: LongformDraftResumeViewModel,
) {
    LongformGroupedHintRow(stringResource(LongformArticleCopy.markPublishedHintRes()))
    // The tap is ignored while isMarkingPublished is true, which the label also shows, so no
    // second request is sent while one is running.
    LongformGroupedActionRow(
        label = if (uiState.value.isMarkingPublished) {
            stringResource(LongformArticleCopy.markPublishedProgressRes())
        } else {
            stringResource(LongformArticleCopy.markPublishedActionRes())
        },
        onClick = {
            if (!uiState.value.isMarkingPublished) {
                model.markPublished()
            }
        },
    )
}

/**
 * Fork section with a preset picker, a regenerate switch and the fork action. The selected preset
 * comes from state.forkPreset and changes only through setForkPreset here, and the fork action is
 * guarded by startForkIfIdle.
 */
@Composable
private fun ColumnScope.ForkSection(
    uiState: State<LongformDraftResumeUiState>,
    model: LongformDraftResumeViewModel,
    context: Context,
    menuExpanded: MutableState<Boolean>,
) {
    LongformGroupedHintRow(stringResource(LongformArticleCopy.forkHintRes()))
    LongformGroupedRow(showDivider = true) {
        Text(
            text = stringResource(LongformArticleCopy.presetLabelRes()),
            modifier = Modifier.weight(1f),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The Box anchors the dropdown to the preset label. Tapping the label opens the menu
        // through the screen-owned flag.
        Box {
            Row(
                modifier = Modifier.clickable { menuExpanded.value = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = LongformArticleCopy.presetLabel(context.resources, uiState.value.forkPreset),
                    color = SysaTraColors.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 4.dp),
                    tint = SysaTraColors.primary,
                )
            }
            // Tapping outside closes the menu, and choosing an item also closes it before the
            // preset changes.
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
            ) {
                ForkPresetMenuItems(model, context, uiState, menuExpanded)
            }
        }
    }
    LongformGroupedRow(showDivider = true) {
        RegenerateOnForkRow(model, uiState)
    }
    // The label shows progress while isForking is true, and a tap in that state starts nothing.
    LongformGroupedActionRow(
        label = if (uiState.value.isForking) {
            stringResource(LongformArticleCopy.forkProgressRes())
        } else {
            stringResource(LongformArticleCopy.forkActionRes())
        },
        onClick = { startForkIfIdle(model, uiState, context) },
    )
}

/**
 * Adds one menu item per entry of FORK_TARGET_PRESETS, in that order. The preset equal to the
 * state's forkPreset gets a check mark prefix.
 */
@Composable
internal fun ForkPresetMenuItems(
    model: LongformDraftResumeViewModel,
    context: Context,
    state: State<LongformDraftResumeUiState>,
    menuExpanded: MutableState<Boolean>,
) {
    for (preset in LongformArticleSpec.FORK_TARGET_PRESETS) {
        // Each click lambda is remembered per model and preset, so every item keeps its own preset
        // across recompositions.
        DropdownMenuItem(
            onClick = remember(model, preset) {
                {
                    menuExpanded.value = false
                    model.setForkPreset(preset)
                }
            },
            text = {
                Text(
                    buildString {
                        // Mark the currently selected preset
                        if (preset == uiState(state).forkPreset) {
                            append("✓ ")
                        }
                        append(LongformArticleCopy.presetLabel(context.resources, preset))
                    },
                )
            },
        )
    }
}

/**
 * The switch shows regenerateOnFork from state and passes each toggle straight to
 * setRegenerateOnFork. The method reference is remembered per view model.
 */
@Composable
internal fun RowScope.RegenerateOnForkRow(
    model: LongformDraftResumeViewModel,
    state: State<LongformDraftResumeUiState>,
) {
    Text(
        stringResource(LongformArticleCopy.forkRegenerateRes()),
        modifier = Modifier.weight(1f),
        color = SysaTraColors.textPrimary,
        style = MaterialTheme.typography.bodyLarge,
    )
    Switch(
        checked = uiState(state).regenerateOnFork,
        onCheckedChange = remember(model) {
            model::setRegenerateOnFork
        },
    )
}

/**
 * Returns without starting a second fork while one is running. Otherwise, runFork gets a callback
 * that opens the href it receives in the browser.
 */
internal fun startForkIfIdle(model: LongformDraftResumeViewModel, state: State<LongformDraftResumeUiState>, context: Context) {
    if (uiState(state).isForking) return
    model.runFork { href ->
        LongformBrowserLauncher.openComposeUrl(context, href)
    }
}

/**
 * Compact credit chip placed after a paid draft's title.
 */
@Composable
private fun DraftPaidBadge(count: Int) {
    DraftPaidBadgeChip(credits = count, modifier = Modifier.padding(start = 6.dp), compact = true)
}

/**
 * Opens the compose URL in the browser. Here the list item's URL is preferred, the reverse of the
 * order in copyComposeUrl.
 */
private fun openComposeUrl(
    context: Context,
    draft: ArticleDraftListItem?,
    loadedDraft: ArticleDraftResponse?,
) {
    // An empty list item URL counts as missing. For example, an empty item URL with a loaded URL
    // set uses the loaded URL; with both missing, normalize receives an empty string.
    val raw = draft?.composeURL?.ifEmpty { null }
        ?: loadedDraft?.composeURL
    // Returns without opening anything when normalize gives null.
    val normalized = LongformComposeUrl.normalize(raw.orEmpty()) ?: return
    LongformBrowserLauncher.openComposeUrl(context, normalized)
}

/**
 * Full-screen dialog that wraps the article preview, with a title bar and a close button that
 * calls onDismiss. Without a resolver, every image ref resolves to null.
 */
@Composable
private fun LongformVariantPreviewDialog(
    title: String,
    articleTitle: String,
    blocks: List<ArticleBlock>,
    imagePool: List<ArticleImageAsset>,
    preset: String,
    imageUriResolver: (String) -> Uri? = { null },
    onDismiss: () -> Unit,
) {
    SocialFullScreenDialogScaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onDismiss) {
                        Text("关闭")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
    ) {
        LongformArticlePreviewScreen(
            articleTitle,
            blocks = blocks,
            imagePool = imagePool,
            preset = preset,
            modifier = Modifier.fillMaxSize(),
            bottomPadding = 48,
            imageUriResolver = imageUriResolver,
        )
    }
}

// An image asset of the draft shows its local photo when one of the ordered refs maps to it,
// otherwise the pool's URL.
private fun resolveImageUri(
    imagePool: List<ArticleImageAsset>,
    orderedRefs: List<String>,
    records: List<com.sysatra.core.database.LocalAssetEntity>,
    assetId: String,
): Uri? {
    // Takes the first ordered ref whose asset id, as given by assetIdForRef, equals assetId. Refs
    // that map to other ids are skipped.
    val ref = orderedRefs.firstOrNull { LongformArticleOrchestrator.assetIdForRef(it) == assetId }
    // Refs are compared with each record's mediaId turned into text. For example, if ref "34" maps
    // to assetId and a record has mediaId 34, that record's local uri is returned.
    val record = ref?.let { r -> records.firstOrNull { it.mediaId.toString() == r } }
    if (record != null) return Uri.parse(record.uri)
    // Otherwise, the pool asset with that id supplies its URL. An empty URL or no such asset gives
    // null, which the segment copy sheet receives as Uri.EMPTY.
    return imagePool.firstOrNull { it.assetId == assetId }?.url?.takeIf { it.isNotEmpty() }?.let(Uri::parse)
}

/**
 * Reading state.value inside a composable subscribes the caller to changes, so rows using this
 * helper recompose when the state updates. In click handlers, it simply returns the current value.
 */
private fun uiState(state: State<LongformDraftResumeUiState>): LongformDraftResumeUiState =
    state.value
