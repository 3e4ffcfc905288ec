package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysatra.feature.socialpublish.domain.PublishAudience
import com.sysatra.feature.socialpublish.domain.PublishContentFocus
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import kotlinx.coroutines.launch

@Composable
fun PublishContextEditorScreen(
    onBack: () -> Unit,
    model: PublishContextEditorViewModel = viewModel(),
    onOpenQuestionnaire: (List<SocialQuestionnaireSceneId>?, SocialQuestionnaireResult?, String) -> Unit = { _, _, _ -> },
) {
    // Each new state emitted by the model recomposes the screen, including the save button's
    // enabled flag.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // stringResource is composable, so the hint is resolved here once; the coroutine lambdas below
    // cannot call it and reuse this value instead.
    val saveContextHint = stringResource(PublishContextEditorCopy.saveContextHintRes())

    PublishEditorVisionBackground {
        // The transparent container lets the surrounding vision background show behind the
        // scaffold and list.
        Scaffold(
            containerColor = Color.Transparent,
            contentWindowInsets = ScreenInsets.Root,
            bottomBar = {
                PublishContextBottomBar(
                    canSave = !state.isSaving && !state.isLoading,
                    isSaving = state.isSaving,
                    onSave = {
                        scope.launch {
                            // This call suspends in the composition's scope, so leaving the screen
                            // mid-save cancels the coroutine before any result is handled.
                            val saved = model.save()
                            // Only a Succeeded result leaves the screen; Failed and any other
                            // state keep the editor open with the user's edits intact.
                            when {
                                saved is SocialCaptionGenerationState.Failed -> {
                                    scrollState.animateScrollTo(0)
                                }

                                saved is SocialCaptionGenerationState.Succeeded -> onBack()

                                else -> Unit
                            }
                        }
                    },
                    saveContextHint = saveContextHint,
                )
            },
        ) { padding ->
            LazyColumn(
                modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding =
                PaddingValues(
                    start = Dimens.spaceMd.dp,
                    top = Dimens.spaceXs.dp,
                    end = Dimens.spaceMd.dp,
                    bottom = Dimens.spaceXxl.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(PublishContextEditorDimens.sectionSpacing.dp),
            ) {
                // Stable keys let each section keep its identity and remembered state across
                // recompositions.
                item(key = PublishContextEditorKey.QuestionnaireHeader) {
                    QuestionnaireEntryRow {
                        scope.launch {
                            // The request is built before navigating, so the questionnaire opens
                            // with the model's current scene ids and prior result, which may be
                            // null.
                            val request = model.questionnairePreparationRequest()
                            onOpenQuestionnaire(request.sceneIds, request.result, saveContextHint)
                        }
                    }
                }

                item(key = PublishContextEditorKey.FocusSection) {
                    PublishContextEditorSection(
                        title = stringResource(PublishContextEditorCopy.focusSectionRes()),
                    ) {
                        // Each selection copies only the content focus, leaving every other field
                        // of the current state untouched.
                        PublishContextSingleSelectGrid(
                            entries = PublishContentFocus.entries,
                            selected = state.contentFocus,
                            labelFor = { focus ->
                                stringResource(PublishContextCopy.focusRes(focus))
                            },
                            onSelect = { focus ->
                                model.update { current -> current.copy(contentFocus = focus) }
                            },
                        )
                    }
                }

                item(key = PublishContextEditorKey.AudienceSection) {
                    PublishContextEditorSection(
                        title = stringResource(PublishContextEditorCopy.audienceSectionRes()),
                    ) {
                        // Picking an audience changes just that field; the other selections stay
                        // as they are.
                        PublishContextSingleSelectGrid(
                            entries = PublishAudience.entries,
                            selected = state.audience,
                            labelFor = { audience ->
                                stringResource(PublishContextCopy.audienceRes(audience))
                            },
                            onSelect = { audience ->
                                model.update { current -> current.copy(audience = audience) }
                            },
                        )
                    }
                }

                item(key = PublishContextEditorKey.ArchetypeSection) {
                    PublishContextEditorSection(
                        title = stringResource(PublishContextEditorCopy.archetypeSectionRes()),
                    ) {
                        PublishContextSingleSelectGrid(
                            entries = SocialCaptionArchetype.entries,
                            selected = state.captionArchetype,
                            labelFor = { archetype ->
                                stringResource(PublishContextCopy.archetypeRes(archetype))
                            },
                            onSelect = { archetype ->
                                model.update { current ->
                                    if (archetype == current.captionArchetype) {
                                        // Returning the same instance when the archetype is
                                        // unchanged keeps any layout style or detail level the
                                        // user picked, instead of resetting them to the archetype
                                        // defaults.
                                        current
                                    } else {
                                        // A new archetype brings its own default layout and detail level.
                                        current.copy(
                                            captionArchetype = archetype,
                                            layoutStyle = archetype.defaultLayoutStyle,
                                            detailLevel = archetype.defaultDetailLevel,
                                        )
                                    }
                                }
                            },
                        )
                        // This footer sits under the archetype grid, inside the same section.
                        SectionFooter(
                            text = stringResource(PublishContextEditorCopy.archetypeFooterRes()),
                        )
                    }
                }

                item(key = PublishContextEditorKey.DetailSection) {
                    PublishContextEditorSection(
                        title = stringResource(PublishContextEditorCopy.detailSectionRes()),
                    ) {
                        // The count limit works out to 80, since coerceAtMost leaves 80 unchanged
                        // and a shift by 0 keeps it at 80; twelve typed characters give a count of
                        // 12 of 80.
                        PublishContextMultilineTextField(
                            value = state.details,
                            onValueChange = { value ->
                                model.update { current -> current.copy(details = value) }
                            },
                            label = stringResource(PublishContextEditorCopy.detailFieldLabelRes()),
                            placeholder = stringResource(PublishContextEditorCopy.detailFieldHintRes()),
                            supportingText =
                            stringResource(
                                PublishContextEditorCopy.characterCountRes(
                                    state.details.length,
                                    80.coerceAtMost(Integer.MAX_VALUE) ushr 0,
                                ),
                            ),
                            modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = PublishContextEditorDimens.detailFieldMinHeight.dp)
                                .testTag(PublishContextEditorTestTag.DetailField),
                        )
                        // Blank input is stored as null, so a value of only spaces becomes null
                        // and the field then renders empty through orEmpty.
                        PublishContextMultilineTextField(
                            value = state.brandAvoid.orEmpty(),
                            onValueChange = { value ->
                                model.update { current ->
                                    current.copy(brandAvoid = value.takeIf { it.isNotBlank() })
                                }
                            },
                            label = stringResource(PublishContextEditorCopy.brandAvoidFieldLabelRes()),
                            placeholder = stringResource(PublishContextEditorCopy.brandAvoidFieldHintRes()),
                            supportingText =
                            stringResource(
                                PublishContextEditorCopy.characterCountRes(
                                    state.brandAvoid.orEmpty().length,
                                    PublishContextSanitizer.MAX_BRAND_AVOID_LENGTH,
                                ),
                            ),
                            modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 96.dp)
                                .testTag(PublishContextEditorTestTag.BrandAvoidField),
                        )
                        SectionFooter(
                            text =
                            stringResource(
                                PublishContextEditorCopy.characterCountRes(
                                    state.details.length,
                                    80.coerceAtMost(Integer.MAX_VALUE) ushr 0,
                                ),
                            ),
                        )
                    }
                }
            }
        }
    }
}
