/*
 * Connects the social draft entry screen's UI events to two view models, SocialDraftEntryViewModel
 * and SocialDraftViewModel. Most helpers read the current platform or pending refs from
 * draftViewModel.uiState.value when they are called, then pass that value to the entry view model.
 * Dialogs and sheets are driven by Boolean MutableState flags or setter callbacks: writing true
 * opens one, and writing false dismisses it. The longform primary action asks
 * DraftLongformPrimaryActionPolicy which flag to raise. The full-screen editors first enable
 * dialog window insets, then draw inside a full-size Surface on the theme background.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverErrorText
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.DraftLongformPrimaryActionPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.service.LongformDraftResumeContext
import com.sysatra.feature.socialpublish.service.PublishContextJson
import com.sysatra.feature.socialpublish.service.StylePersonaDeduper
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders only the message that SocialDeliverErrorText builds from the throwable and the context's
 * resources.
 */
@Composable
fun errorText(
  context: Context,
  e: Throwable,
) {
  Text(SocialDeliverErrorText.message(context.resources, e))
}

/**
 * The click lambda is remembered with model as its key, so recompositions reuse it until a
 * different view model arrives; a click calls exitRoute.
 */
@Composable
fun exitButton(model: SocialDraftEntryViewModel) {
  val action = remember(model) {
    {
      model.exitRoute()
    }
  }
  TextButton(onClick = action) {
    Text(stringResource(R.string.social_draft_exit))
  }
}

/**
 * Runs the given action at once, on the caller's thread.
 */
fun invokeAction(action: () -> Unit) {
  action()
}

/**
 * Returns Unit and does nothing, so it can be passed as a function reference where an empty
 * callback is expected.
 */
fun noOpAction() = Unit

/**
 * Passes onLeave to the entry view model, which decides when to call it after saving draftModel.
 */
fun saveDraftAndLeave(
  model: SocialDraftEntryViewModel,
  draftModel: SocialDraftViewModel,
  onLeave: () -> Unit,
) {
  model.saveDraftAndLeave(draftModel, onLeave)
}

/**
 * Every read/write pair below only gets or sets the value of the MutableState it is given; a write
 * makes Compose recompose whatever reads that state. The pairs differ only in name, which tags the
 * dialog a flag serves at the call sites.
 */
private fun readPlaceFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePlaceFlag(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private fun readEntryFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeEntryFlag(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private fun readResumeFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeResumeFlag(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private fun readGroupingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeGroupingFlag(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private fun readRegroupFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeRegroupFlag(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private fun readPickerFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePickerFlag(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private fun readPhotoFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePhotoFlag(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

/**
 * Chooses one follow-up for the longform primary button and raises exactly one of the four flags.
 * The policy receives whether a preview snapshot exists, the article style, whether advanced
 * grouping exists, and whether ungrouped photos remain; that last value is computed from
 * advancedGrouping against the entry's orderedRefs.
 */
private fun handleLongformPrimaryAction(
  model: SocialDraftEntryViewModel,
  draftState: State<SocialDraftUiState>,
  entryState: State<SocialDraftEntryUiState>,
  metadataOpen: MutableState<Boolean>,
  resumeOpen: MutableState<Boolean>,
  groupingOpen: MutableState<Boolean>,
  regroupId: MutableState<Boolean>,
) {
  // Both state values are read once, so the policy and all branches below see the same snapshot.
  val ui = draftUiStateOf(draftState)
  val entryUi = entryUiStateOf(entryState)
  when (
    DraftLongformPrimaryActionPolicy.resolve(
      hasPreviewSnapshot = ui.longformPreviewSnapshot != null,
      articleStyle = ui.articleStyle,
      hasAdvancedGrouping = ui.hasAdvancedGrouping,
      usesMemoirGrouping =
        DraftLongformPrimaryActionPolicy.hasUngroupedPhotos(
          advancedGrouping = ui.advancedGrouping,
          orderedRefs = entryUi.orderedRefs,
        ),
    )
  ) {
    DraftLongformPrimaryActionPolicy.Action.OPEN_RESUME -> {
      // The history-resume token is used only when the preview carries no token at all.
      val token = ui.longformPreviewSnapshot?.draftToken
        ?: model.longformHistoryResume()?.listItem?.token
      // The elvis operator only falls back when the preview token is null. A preview token of ""
      // is therefore kept rather than replaced by the history token, fails this check, and opens
      // the metadata entry dialog instead of resume.
      if (!token.isNullOrEmpty()) {
        // The binding is persisted before the resume flag goes up, so the resume dialog opens with
        // the token already tied to the current style, topic, target length and supplementary
        // values.
        model.persistLongformLocalBinding(
          token = token,
          articleStyle = ui.articleStyle,
          topic = ui.longformTopic,
          targetTextLength = ui.longformTargetTextLength,
          supplementaryValues = ui.longformSupplementaryValues,
        )
        writeResumeFlag(resumeOpen, true)
      } else {
        writeEntryFlag(metadataOpen, true)
      }
    }
    // The remaining actions each raise a single flag; OPEN_ENTRY shares the metadata flag with the
    // no-token branch above.
    DraftLongformPrimaryActionPolicy.Action.CONFIRM_GROUPING -> writeGroupingFlag(groupingOpen, true)
    DraftLongformPrimaryActionPolicy.Action.REGROUP -> writeRegroupFlag(regroupId, true)
    DraftLongformPrimaryActionPolicy.Action.OPEN_ENTRY -> writeEntryFlag(metadataOpen, true)
  }
}

/**
 * openTargetApp reports with a Boolean whether the target app opened. Only on false is a coroutine
 * launched in scope to show the failure through the snackbar host; on success nothing more
 * happens.
 */
fun openTargetAppOrFallback(
  model: SocialDraftEntryViewModel,
  result: SocialDeliverOutcome,
  context: Context,
  scope: CoroutineScope,
  host: SnackbarHostState,
) {
  val opened = model.openTargetApp(result.platform, context)
  if (!opened) {
    scope.launch { showOpenAppFailure(host, context, result) }
  }
}

fun applyBackfill(
  model: SocialDraftEntryViewModel,
  draftModel: SocialDraftViewModel,
  selected: List<SocialProductPromotionBinding>,
) {
  model.applyProductRecognitionBackfill(selected, draftModel)
}

fun dismissPlaceFlag(state: MutableState<Boolean>) {
  writePlaceFlag(state, false)
}

/**
 * The place flag is cleared before confirming, so the dialog is already closed even if
 * confirmPlaceFromPOI throws.
 */
fun confirmPlace(
  model: SocialDraftEntryViewModel,
  state: MutableState<Boolean>,
  poi: NearbyPOICandidate,
) {
  writePlaceFlag(state, false)
  model.confirmPlaceFromPOI(poi)
}

/**
 * Only the draft's platform at call time goes to the picker handler; the rest of draftModel's
 * state is not passed.
 */
fun applyMemoirPhotos(
  model: SocialDraftEntryViewModel,
  draftModel: SocialDraftViewModel,
  refs: List<SocialMediaRef>,
) {
  model.applyMemoirPhotoPicker(refs, draftModel.uiState.value.platform)
}

/**
 * The arguments are forwarded in order; target is the Int target length.
 */
fun applyLongformForm(
  model: SocialDraftViewModel,
  style: LongformArticleStyle,
  topic: String,
  target: Int,
  selected: List<SocialProductPromotionBinding>,
) {
  model.setLongformFormState(style, topic, target, selected)
}

fun dismissEntryFlag(state: MutableState<Boolean>) {
  writeEntryFlag(state, false)
}

/**
 * Installs a preview snapshot and aligns the form and the persisted binding with it. ui is read
 * before setLongformPreviewSnapshot, so style, length and supplementary values come from the state
 * as it was before this call. The topic is replaced by snap.title in both the form state and the
 * binding, so the two stay identical. For example, a snapshot titled "Trip" with token t sets
 * topic "Trip" and binds t to the same values.
 */
fun applyLongformSnapshot(
  model: SocialDraftViewModel,
  entry: SocialDraftEntryViewModel,
  uiStateState: State<SocialDraftUiState>,
  snap: LongformDraftPreviewSnapshot,
) {
  val ui = draftUiStateOf(uiStateState)
  model.setLongformPreviewSnapshot(snap)
  model.setLongformFormState(
    articleStyle = ui.articleStyle,
    topic = snap.title,
    targetTextLength = ui.longformTargetTextLength,
    supplementaryValues = ui.longformSupplementaryValues,
  )
  entry.persistLongformLocalBinding(
    token = snap.draftToken,
    articleStyle = ui.articleStyle,
    topic = snap.title,
    targetTextLength = ui.longformTargetTextLength,
    supplementaryValues = ui.longformSupplementaryValues,
  )
}

fun dismissResumeFlag(state: MutableState<Boolean>) {
  writeResumeFlag(state, false)
}

/**
 * Closes the grouping confirmation before extraction starts, so the dialog does not stay up while
 * the entry model works.
 */
fun saveGroupingAndExtract(
  model: SocialDraftEntryViewModel,
  draftModel: SocialDraftViewModel,
  state: MutableState<Boolean>,
) {
  writeGroupingFlag(state, false)
  model.extractLongformGrouping(draftModel)
}

fun dismissGroupingFlag(state: MutableState<Boolean>) {
  writeGroupingFlag(state, false)
}

fun dismissRegroupFlag(state: MutableState<Boolean>) {
  writeRegroupFlag(state, false)
}

/**
 * The click lambda is rebuilt only when either view model changes; a click first hides the regroup
 * prompt, then runs grouping extraction.
 */
@Composable
fun regroupButton(
  model: SocialDraftEntryViewModel,
  draftModel: SocialDraftViewModel,
  state: MutableState<Boolean>,
) {
  val action = remember(model, draftModel) {
    { writeRegroupFlag(state, false); model.extractLongformGrouping(draftModel) }
  }
  TextButton(onClick = action) {
    Text(stringResource(R.string.longform_regroup_action))
  }
}

@Composable
fun dismissRegroupButton(state: MutableState<Boolean>) {
  val action = remember { { writeRegroupFlag(state, false) } }
  TextButton(onClick = action) {
    Text(stringResource(R.string.social_place_pick_cancel_action))
  }
}

/**
 * Insets are enabled before the resume screen is composed. Each ArticleDraftResponse the screen
 * reports is copied field by field into a new LongformDraftPreviewSnapshot, including
 * response.token as draftToken. A later primary action therefore resumes with the latest token
 * from the response.
 */
@Composable
fun longformResume(
  groupId: String,
  listItem: ArticleDraftListItem,
  resumeContext: LongformDraftResumeContext?,
  model: SocialDraftViewModel,
  state: MutableState<Boolean>,
) {
  EnableFullScreenDialogWindowInsets()
  LongformDraftResumeScreen(
    groupId = groupId,
    onDismiss = remember { { writeResumeFlag(state, false) } },
    listItem = listItem,
    resumeContext = resumeContext,
    onDraftUpdated = remember(model) {
      { response: ArticleDraftResponse ->
        model.setLongformPreviewSnapshot(
          LongformDraftPreviewSnapshot(
            title = response.title,
            blocks = response.blocks,
            imagePool = response.imagePool,
            targetPreset = response.targetPreset,
            draftToken = response.token,
            placeName = response.placeName,
          ),
        )
      }
    },
  )
}

/**
 * Persona options and context are reloaded before the editor entry is closed.
 */
fun reloadPersonaOptionsAndCollapse(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    setPublishContextEntryOpen: (Boolean) -> Unit,
) {
    viewModel.reloadPersonaOptionsAndContext(draftViewModel)
    setPublishContextEntryOpen(false)
}

@Composable
fun personaEditorSurface(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    entryState: androidx.compose.runtime.State<SocialDraftEntryUiState>,
    setPublishContextEntryOpen: (Boolean) -> Unit,
) {
    EnableFullScreenDialogWindowInsets()
    Surface(modifier = Modifier.fillMaxSize(), color = SysaTraColors.background) {
        personaEditorContent(viewModel, draftViewModel, entryState, setPublishContextEntryOpen)
    }
}

/**
 * The selected persona id is read from entryState.value during composition, so a change to it
 * recomposes the editor with the new id. The save callback is remembered with both view models as
 * keys.
 */
@Composable
fun personaEditorContent(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    entryState: androidx.compose.runtime.State<SocialDraftEntryUiState>,
    setPublishContextEntryOpen: (Boolean) -> Unit,
) {
    PublishContextEditorScreen(
        entryState.value.selectedPersonaId,
        false,
        remember(viewModel, draftViewModel) {
            {
                reloadPersonaOptionsFromEditor(
                    viewModel,
                    draftViewModel,
                    setPublishContextEntryOpen,
                )
            }
        },
    )
}

/**
 * Runs the same two steps as the editor callback above: reload persona options and context, then
 * close the editor entry.
 */
fun reloadPersonaOptionsFromEditor(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    setPublishContextEntryOpen: (Boolean) -> Unit,
) {
    viewModel.reloadPersonaOptionsAndContext(draftViewModel)
    setPublishContextEntryOpen(false)
}

/**
 * Closes the style-learning entry first, then asks the entry view model to refresh the learning
 * status.
 */
fun hideStyleLearningAndRefresh(
    viewModel: SocialDraftEntryViewModel,
    setStyleLearningEntryOpen: (Boolean) -> Unit,
) {
    setStyleLearningEntryOpen(false)
    viewModel.refreshStyleLearningStatus()
}

@Composable
fun styleLearningSurface(
    viewModel: SocialDraftEntryViewModel,
    setStyleLearningEntryOpen: (Boolean) -> Unit,
) {
    EnableFullScreenDialogWindowInsets()
    Surface(modifier = Modifier.fillMaxSize(), color = SysaTraColors.background) {
        styleLearningContent(viewModel, setStyleLearningEntryOpen)
    }
}

@Composable
fun styleLearningContent(
    viewModel: SocialDraftEntryViewModel,
    setStyleLearningEntryOpen: (Boolean) -> Unit,
) {
    // The close callback is remembered with viewModel as its key and routes through
    // dismissStyleLearningAndRefresh.
    PublishMaterialLibraryScreen(
        remember(viewModel) {
            {
                dismissStyleLearningAndRefresh(viewModel, setStyleLearningEntryOpen)
            }
        },
    )
}

fun dismissStyleLearningAndRefresh(
    viewModel: SocialDraftEntryViewModel,
    setStyleLearningEntryOpen: (Boolean) -> Unit,
) {
    setStyleLearningEntryOpen(false)
    viewModel.refreshStyleLearningStatus()
}

/**
 * The caption is built by deliverCaption at click time, so the copied title reflects the draft as
 * it is at that moment, for its current platform.
 */
fun copyTitleFromDraft(draftViewModel: SocialDraftViewModel, viewModel: SocialDraftEntryViewModel) {
    val platform = draftViewModel.uiState.value.platform
    viewModel.copyTitle(draftViewModel.deliverCaption(), platform)
}

fun copyBodyFromDraft(draftViewModel: SocialDraftViewModel, viewModel: SocialDraftEntryViewModel) {
    val platform = draftViewModel.uiState.value.platform
    viewModel.copyBody(draftViewModel.deliverCaption(), platform)
}

fun copyHashtagsFromDraft(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
) {
    // Only the caption's hashtags are copied, and no platform is passed.
    viewModel.copyHashtags(draftViewModel.deliverCaption().hashtags)
}

/**
 * reassemble receives the new platform explicitly because, at that moment, the draft view model's
 * state still holds the old platform. switchPlatform runs only afterwards.
 */
fun switchPlatformAndReassemble(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    platform: SocialPlatform,
) {
    viewModel.reassemble(platform, draftViewModel)
    draftViewModel.switchPlatform(platform)
}

/**
 * Photos are identified by ref strings: from is moved to sit before the ref named by before, for
 * the draft's current platform.
 */
fun moveOrderedPhotoRef(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    from: String,
    before: String,
) {
    viewModel.moveOrderedRef(from, before, draftViewModel.uiState.value.platform)
}

fun removePhotoRef(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    ref: String,
) {
    viewModel.removePhoto(ref, draftViewModel.uiState.value.platform)
}

fun demotePhotoRefToDraftPool(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    ref: String,
) {
    viewModel.demoteToDraftPool(ref, draftViewModel.uiState.value.platform)
}

fun openMemoirPicker(viewModel: SocialDraftEntryViewModel) {
    viewModel.openMemoirPhotoPicker()
}

/**
 * The entry view model builds the supplement search request, and the caller-supplied action
 * carries it out.
 */
fun requestSupplementSearch(
    requestSupplementSearchAction: (PublishSupplementSearchRequest) -> Unit,
    viewModel: SocialDraftEntryViewModel,
) {
    requestSupplementSearchAction(viewModel.requestTimelineSupplementSearch())
}

fun switchPersonaOption(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    optionId: String,
) {
    viewModel.switchPersona(optionId, draftViewModel)
}

fun openPublishContextEditor(setPublishContextEntryOpen: (Boolean) -> Unit) {
    setPublishContextEntryOpen(true)
}

fun saveShopCard(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    card: ShopCard,
) {
    viewModel.saveShopCard(card, draftViewModel)
}

fun switchToTemplatePersonaOption(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    templateId: String,
) {
    viewModel.switchToTemplatePersona(templateId, draftViewModel)
}

/**
 * When findActivity returns null, the plain context is passed to the other deliver overload
 * instead of an Activity.
 */
fun deliverFromContext(
    context: Context,
    viewModel: SocialDraftEntryViewModel,
    platform: SocialPlatform,
    caption: SocialDeliverCaption,
) {
    // Deliver through the hosting Activity when one can be found.
    val activity = context.findActivity()
    if (activity != null) {
        viewModel.deliver(platform, caption, activity)
    } else {
        viewModel.deliver(platform, caption, context)
    }
}

/**
 * Checks the draft's pendingVLRefs as they are at call time against the entry model's consent
 * rule.
 */
fun needsVisionConsentFor(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
): Boolean = viewModel.needsVisionConsent(draftViewModel.uiState.value.pendingVLRefs)

/**
 * Returns the refs the entry view model selects for preview from the same pending list.
 */
fun visionPreviewRefsFor(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
): List<String> = viewModel.visionPreviewRefs(draftViewModel.uiState.value.pendingVLRefs)

fun switchPreviewChannel(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    channel: DraftPreviewChannel,
) {
    viewModel.switchChannel(channel, draftViewModel)
}

fun openPhotoPoolSheet(setPhotoPoolSheetOpen: (Boolean) -> Unit) {
    setPhotoPoolSheetOpen(true)
}

fun refinePhotoPool(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
) {
    viewModel.refinePhotos(draftViewModel)
}

/**
 * The Boolean is forwarded unchanged as the sort argument.
 */
fun sortPhotoPoolByTime(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    it: Boolean,
) {
    viewModel.sortPhotosByTime(it, draftViewModel)
}

fun reorderPhotoPoolByQuality(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
) {
    viewModel.reorderPhotosByQuality(draftViewModel)
}

fun undoPhotoPoolEditFrom(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
) {
    viewModel.undoPhotoPoolEdit(draftViewModel)
}

/**
 * The same call as switchPreviewChannel, with the channel fixed to LONGFORM.
 */
fun switchToLongformChannel(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
) {
    viewModel.switchChannel(DraftPreviewChannel.LONGFORM, draftViewModel)
}

fun replenishMemoirPhotos(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
) {
    viewModel.replenishMemoirPhotos(draftViewModel.uiState.value.platform)
}

/**
 * index is forwarded together with the draft's current platform.
 */
fun selectMemoirPhotoCapAt(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    index: Int,
) {
    viewModel.selectMemoirPhotoCap(index, draftViewModel.uiState.value.platform)
}

/**
 * The index is stored on the entry model first; the form is updated only if LENGTH_PRESETS has an
 * entry at that index. For example, index 1 writes LENGTH_PRESETS[1] into the form while keeping
 * style, topic and supplementary values from uiState.value. A negative or too-large index returns
 * early, after only the index update.
 */
fun selectMemoirLength(
    viewModel: SocialDraftEntryViewModel,
    draftViewModel: SocialDraftViewModel,
    uiState: androidx.compose.runtime.State<SocialDraftUiState>,
    it: Int,
) {
    viewModel.selectMemoirLengthIndex(it)
    val selectedPreset = MemoirGenerationSpec.LENGTH_PRESETS.getOrNull(it) ?: return
    draftViewModel.setLongformFormState(
        articleStyle = uiState.value.articleStyle,
        topic = uiState.value.longformTopic,
        lengthPreset = selectedPreset,
        supplementaryValues = uiState.value.longformSupplementaryValues,
    )
}

/**
 * Forwards its arguments, in order, to handleLongformPrimaryAction.
 */
fun confirmLongformPrimaryAction(
    viewModel: SocialDraftEntryViewModel,
    uiState: androidx.compose.runtime.State<SocialDraftUiState>,
    bottomSheetState: androidx.compose.runtime.State<MemoirPreviewBottomSheet>,
    setStylePickerOpen: (Boolean) -> Unit,
    setSupplementPickerOpen: (Boolean) -> Unit,
    setIsLongformGenerating: (Boolean) -> Unit,
    setDrawerExpanded: (Boolean) -> Unit,
) {
    handleLongformPrimaryAction(viewModel, uiState, bottomSheetState, setStylePickerOpen, setSupplementPickerOpen, setIsLongformGenerating, setDrawerExpanded)
}

/**
 * Opening only sets the flag to true; closing is left to whoever owns the setter.
 */
fun openLongformSettings(setLongformSettingsOpen: (Boolean) -> Unit) {
    setLongformSettingsOpen(true)
}

fun openStyleLearningEntry(setStyleLearningEntryOpen: (Boolean) -> Unit) {
    setStyleLearningEntryOpen(true)
}
