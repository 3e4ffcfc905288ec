package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.FamilyJoinRequestDto

/**
 * The caller supplies both actions. onPrimary sits under the accept label and onSecondary under
 * the reject label.
 */
@Composable
private fun FamilyPendingJoinRequestCard(
    dto: FamilyJoinRequestDto,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    Column {
        // This strip sits outside the padded column, so it spans the full card width.
        Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(SysaTraColors.warning))
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A null name falls back to the generic new-member label. One line with an
                // ellipsis keeps long names from pushing the buttons down.
                Text(
                    dto.displayName ?: stringResource(R.string.family_new_member),
                    style = MaterialTheme.typography.titleSmall,
                    color = SysaTraColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A message that is empty or only whitespace gets the same fallback text as a null
                // one, so the second line is never blank.
                Text(
                    dto.message?.takeIf { it.isNotBlank() } ?: stringResource(R.string.family_join_request_fallback),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons have weight 1f, so each takes half the row width left after the
                // 10dp gap, whatever the label lengths.
                SysaTraPrimaryButton(
                    onClick = onPrimary,
                    modifier = Modifier.weight(1f),
                    height = 36,
                    loading = false,
                ) { Text(stringResource(R.string.family_join_accept)) }
                SysaTraSecondaryOutlinedButton(
                    onClick = onSecondary,
                    modifier = Modifier.weight(1f),
                    height = 36,
                    loading = false,
                ) { Text(stringResource(R.string.family_join_reject)) }
            }
        }
    }
}
