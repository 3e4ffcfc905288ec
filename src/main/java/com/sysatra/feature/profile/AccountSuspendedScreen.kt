/*
 * Shows a full-screen notice that the account is suspended, with a title and body text at the top
 * and a full-width button pinned to the bottom. The screen keeps no state of its own. Pressing the
 * button only calls the caller's onRelogin.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

@Composable
fun AccountSuspendedScreen(
    onRelogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so its size or padding constraints come before this
    // screen's full-size fill and background colour.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SysaTraColors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Column aligns children to Start, but each text fills the width and centres itself,
        // so the text reads as centred.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(48.dp))
            Text(
                text = stringResource(R.string.account_suspended_title),
                modifier = Modifier.fillMaxWidth(),
                color = SysaTraColors.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.account_suspended_body),
                modifier = Modifier.fillMaxWidth(),
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The weight takes all the height left after the texts, which pushes the button to the
            // bottom edge inside the 32dp padding.
            Spacer(Modifier.weight(1f))
            SysaTraPrimaryButton(
                onClick = onRelogin,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.home_suspended_relogin_button))
            }
        }
    }
}
