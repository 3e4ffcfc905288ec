/*
 * Shows the caption publish history as a scrolling list of tappable cards, or a message when there
 * is nothing to show. State comes from the view model and is collected with lifecycle awareness.
 * Each session becomes one row keyed by its id. The row works out a platform label, title, date
 * and subtitle from the stored session fields. Tapping a row passes the session id to
 * onOpenDetail.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import java.text.DateFormat
import java.util.Date

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun CaptionPublishHistoryListScreen(
    onNavigateBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    viewModel: CaptionPublishHistoryListViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(CaptionPublishHistoryCopy.titleRes())) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = stringResource(CaptionPublishHistoryCopy.backRes()),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                    titleContentColor = SysaTraColors.textPrimary,
                ),
            )
        },
    ) { padding ->
        if (state.sessions.isEmpty() && !state.isLoading) {
            // The empty message needs both an empty list and a finished load, so while the first
            // load runs the LazyColumn is composed with no rows instead of flashing this text.
            Text(
                text = stringResource(CaptionPublishHistoryCopy.emptyRes()),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
            )
        } else {
            // The scaffold padding is applied before the 16dp horizontal inset, so the list starts
            // below the top bar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique within the list, and keying by id lets rows keep their
                // identity when sessions are inserted or reordered.
                items(state.sessions, key = { it.id }) { session ->
                    val refCount = viewModel.orderedRefCount(session)
                    // The count comes from the view model for each item during composition rather
                    // than being stored in the list state.
                    CaptionPublishHistoryRow(
                        session = session,
                        orderedRefCount = refCount,
                        onClick = { onOpenDetail(session.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun CaptionPublishHistoryRow(
    session: CaptionPublishSessionEntity,
    orderedRefCount: Int,
    onClick: () -> Unit,
) {
    // The raw value is matched against each platform's wireValue. A null or unrecognised value
    // gives null, and the platform label is then left out.
    val platform = session.platformRaw?.let { raw ->
        SocialPlatform.entries.firstOrNull { it.wireValue == raw }
    }
    // Trimming before the emptiness check means a caption of only spaces, such as "   ", becomes
    // "" and shows the untitled text.
    val caption = session.finalCaptionText?.trim().orEmpty()
    val titleText = caption.ifEmpty {
        stringResource(CaptionPublishHistoryCopy.untitledRes())
    }
    // The date uses the device's default locale in MEDIUM style. A null deliveredAtMillis gives
    // "", which hides the date label below.
    val dateText = session.deliveredAtMillis?.let { millis ->
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))
    }.orEmpty()
    // rowSubtitle is given Resources directly instead of resolving a string with stringResource.
    val resources = LocalContext.current.resources
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // SpaceBetween puts the platform label at the start and the date at the end. When only
            // one of them is present, it sits at the start.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                platform?.let {
                    Text(
                        text = stringResource(it.displayShortNameRes()),
                        color = SysaTraColors.textPrimary,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                        modifier = Modifier
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
                if (dateText.isNotEmpty()) {
                    Text(
                        text = dateText,
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Long captions are cut to two lines with an ellipsis, so every card stays a similar
            // height.
            Text(
                text = titleText,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle combines the ordered reference count from the view model with the
            // session's generationBatchCount.
            Text(
                text = CaptionPublishHistoryCopy.rowSubtitle(
                    resources,
                    orderedRefCount,
                    session.generationBatchCount,
                ),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
