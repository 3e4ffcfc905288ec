/*
 * Renders a scrollable privacy onboarding page with a centred title and intro, three promise cards
 * and a continue button. PrivacyOnboardingScreen builds the promise data as icon, title and body
 * triples. It hands each triple to PromiseCard, which lays it out inside a bordered, rounded
 * surface. The screen keeps no state of its own, and its only exit is the button, which calls the
 * caller-supplied onContinue.
 */
package com.sysatra.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius

@Composable
fun PrivacyOnboardingScreen(onContinue: () -> Unit) {
    // The list is built during composition because stringResource must be called from a
    // composable. Its order sets the card order and decides which card is index 0.
    val promises = listOf(
        Triple(
            Icons.Outlined.CloudOff,
            stringResource(R.string.auth_privacy_promise1_title),
            stringResource(R.string.auth_privacy_promise1_body),
        ),
        Triple(
            Icons.Outlined.Upload,
            stringResource(R.string.auth_privacy_promise2_title),
            stringResource(R.string.auth_privacy_promise2_body),
        ),
        Triple(
            Icons.Outlined.LocationOn,
            stringResource(R.string.auth_privacy_promise3_title),
            stringResource(R.string.auth_privacy_promise3_body),
        ),
    )
    // Background comes before verticalScroll so it fills the whole viewport. Padding comes after,
    // so it sits inside the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.auth_privacy_title),
            style = MaterialTheme.typography.headlineMedium,
            color = SysaTraColors.textPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 24.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.auth_privacy_intro),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        Spacer(Modifier.height(32.dp))
        // The first promise is tinted with the primary colour, the rest with the secondary one.
        promises.forEachIndexed { index, (icon, title, body) ->
            PromiseCard(icon = { Icon(icon, contentDescription = null, tint = if (index == 0) SysaTraColors.primary else SysaTraColors.secondary) }, title = title, body = body)
            // This spacer also follows the last card, so the gap before the button is 12 plus 24,
            // or 36 dp.
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(24.dp))
        // Navigation is left to the caller: the button only forwards the click to onContinue.
        SysaTraPrimaryButton(onClick = onContinue) { Text(stringResource(R.string.auth_privacy_continue)) }
    }
}

/**
 * The icon is a composable slot rather than an ImageVector, so the caller chooses its tint and
 * content description while the card only fixes its position above the text.
 */
@Composable
private fun PromiseCard(icon: @Composable () -> Unit, title: String, body: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.lg.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(0.5.dp, SysaTraColors.border),
    ) {
        // Column alignment is left at its default, so icon, title and body start at the card's
        // left edge, unlike the centred screen content.
        Column(modifier = Modifier.padding(16.dp)) {
            icon()
            Spacer(Modifier.height(8.dp))
            Text(
                title,
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
            )
        }
    }
}
