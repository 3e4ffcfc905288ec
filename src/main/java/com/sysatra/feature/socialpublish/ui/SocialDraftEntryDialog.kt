/*
 * Hosts the social draft entry route in a full-screen dialog. The draft and entry view models it
 * is given are the same ones the route gets, so both read the same state. A dismiss request from
 * the dialog passes the draft view model and onDismiss to saveDraftAndLeave.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumePayload

@Composable
fun SocialDraftEntryDialog(
    selectedImageIds: List<Long>? = null,
    resumePayload: CaptionPublishHistoryResumePayload? = null,
    onDismiss: () -> Unit,
    platform: SocialPlatform = SocialPlatform.XIAOHONGSHU,
    enabled: Boolean = true,
    draftViewModel: SocialDraftViewModel = hiltViewModel(),
    entryViewModel: SocialDraftEntryViewModel = hiltViewModel(),
) {
    // The remembered lambda below reads this delegate each time it runs, so it sees the latest
    // isGenerating.
    val uiState by draftViewModel.uiState.collectAsStateWithLifecycle()
    // Dismissal is ignored while a draft is still being generated.
    val dismissWithSave = remember(entryViewModel, draftViewModel, onDismiss) {
        {
            if (!uiState.isGenerating) {
                entryViewModel.saveDraftAndLeave(draftViewModel, onDismiss)
            }
        }
    }

    Dialog(
        onDismissRequest = dismissWithSave,
        properties = socialFullScreenDialogProperties(),
    ) {
        EnableFullScreenDialogWindowInsets()
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = SysaTraColors.background,
        ) {
            // The route gets the raw onDismiss, so exits from inside it skip saveDraftAndLeave
            // here.
            SocialDraftEntryRoute(
                mediaIds = selectedImageIds,
                resumePayload = resumePayload,
                onDismiss = onDismiss,
                initialPlatform = platform,
                viewModel = entryViewModel,
                draftViewModel = draftViewModel,
            )
        }
    }
}
