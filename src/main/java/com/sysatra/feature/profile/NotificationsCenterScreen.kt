/*
 * Shows the in-app message centre from the state a Hilt view model exposes, grouped by section,
 * with a dot on each unread row. The screen keeps no state of its own. It reads the messages and
 * unreadCount from uiState and sends taps back as markRead(id) or markAllRead(). The next emitted
 * state then redraws the rows and the top-bar action. InAppMessageRow is stateless and draws one
 * message from what it is given.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.datastore.InAppMessage
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.UnseenDot
import com.sysatra.core.design.theme.SysaTraColors

/**
 * The message centre: in-app messages grouped under their section, in store order. Tapping a
 * message marks it read; the top bar marks all read while any is unread.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsCenterScreen(
    onNavigateBack: () -> Unit,
    viewModel: NotificationsCenterViewModel = hiltViewModel(),
) {
    // Collection runs only while the lifecycle is at least STARTED. Through the delegate, each
    // read of uiState below follows the latest emission, so a markRead result shows up without
    // extra wiring.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_row_message_center)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
                actions = {
                    if (uiState.unreadCount > 0) {
                        // Visibility follows unreadCount, not the isRead flags of the listed
                        // messages. The button therefore hides as soon as the view model reports
                        // zero unread.
                        TextButton(onClick = { viewModel.markAllRead() }) {
                            Text(stringResource(R.string.profile_message_center_mark_all_read))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // With no messages, groupBy below yields no groups, so this text is the only content
            // drawn.
            if (uiState.messages.isEmpty()) {
                Text(
                    text = stringResource(R.string.profile_message_center_empty),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                )
            }
            // groupBy keeps the order in which sections first appear and the message order within
            // each. For sections A, B, A, the result is group A holding messages 1 and 3, followed
            // by group B holding message 2.
            uiState.messages.groupBy { it.section }.forEach { (section, messages) ->
                SysaTraSettingsGroup(header = section) {
                    // The divider goes only between rows. Index 0 gets none, so a group of three
                    // messages draws two dividers.
                    messages.forEachIndexed { index, message ->
                        if (index > 0) SysaTraSettingsDivider()
                        // The lambda captures this message's id. markRead is sent even for a
                        // message that is already read, because the screen does no check of its
                        // own.
                        InAppMessageRow(message = message, onClick = { viewModel.markRead(message.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun InAppMessageRow(
    message: InAppMessage,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the tap target and ripple cover the full padded row, not
    // only its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn as text at 20sp, not as an image resource.
        Text(text = message.icon, fontSize = 20.sp, modifier = Modifier.padding(end = 12.dp))
        // weight(1f) gives the text column all the remaining width, which keeps the unread dot
        // pinned to the end edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = message.title,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The emphasis, when there is one, leads the second line before the time.
            Text(
                text = listOfNotNull(message.emphasis, message.timeLabel).joinToString(" · "),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A read message simply omits the dot, and the text column widens into the freed space.
        if (!message.isRead) {
            UnseenDot(modifier = Modifier.padding(start = 8.dp))
        }
    }
}
