package com.sysatra.feature.profile

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.parseInviteExpiryMillis
import java.util.Date

@Composable
private fun inviteExpiryLabel(expiry: String?): String {
    // A null expiry, or one the parser maps to null, falls through to the "never" label.
    val endMs = expiry?.let { parseInviteExpiryMillis(it) }
    if (endMs == null) {
        return stringResource(R.string.groups_detail_invite_expiry_never)
    }
    if (endMs <= System.currentTimeMillis()) {
        return stringResource(R.string.groups_detail_invite_expiry_never)
    }
    val ctx = LocalContext.current
    // The medium date format follows the device locale.
    val fmt = DateFormat.getMediumDateFormat(ctx)
    return fmt.format(Date(endMs))
}

// Lays members out in rows of four; short rows are padded with spacers.
@Composable
private fun CustomGroupMemberGrid(
    rows: List<GroupMemberDto>,
    viewerName: String,
    onMemberClick: (GroupMemberDto) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        for (rowItems in rows.chunked(4)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { member ->
                    val clickAction = remember(member, onMemberClick) { { onMemberClick(member) } }
                    CustomGroupMemberCell(
                        member,
                        viewerName,
                        clickAction,
                        Modifier.weight(1f),
                    )
                }
                // Spacers take the missing slots so every cell keeps a quarter of the width. For
                // example, 6 members become rows of 4 and 2, and the second row gets 2 spacers.
                repeat(4 - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
