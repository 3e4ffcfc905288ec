/*
 * Draws a centered column of small legal lines: a row with two tappable links split by a dot, then
 * one tappable notice line and two plain ones. Each tappable text calls the local open helper,
 * which starts a view intent for its fixed address. All lines share one text style, and the column
 * puts 6 dp between them.
 */
package com.sysatra.feature.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * This fixed color is used only by the two links in the top row. Every other line uses the theme's
 * tertiary text color.
 */
private val LegalLinkBlue = Color(0xFF3B6FA8)

@Composable
fun ProfileLegalFooter(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Every line shares this one style, derived from labelSmall at 10 sp with a 14 sp line height,
    // so all footer lines match.
    val lineStyle = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 14.sp)

    // Parses the address into an ACTION_VIEW intent and starts it from the composition's context,
    // so the system picks which app opens it.
    fun open(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Centering the row keeps the separator midway between the two links.
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.profile_legal_terms),
                modifier = Modifier.clickable { open("https://docs.example/legal/terms.html") },
                color = LegalLinkBlue,
                style = lineStyle,
            )
            // The separator has no click handler and uses the tertiary color, so it does not read
            // as a link.
            Text(
                text = " · ",
                color = SysaTraColors.textTertiary,
                style = lineStyle,
            )
            Text(
                text = stringResource(R.string.profile_legal_privacy),
                modifier = Modifier.clickable { open("https://docs.example/legal/privacy.html") },
                color = LegalLinkBlue,
                style = lineStyle,
            )
        }
        // This is the only tappable line not in link blue; the trailing arrow in its text marks it
        // as tappable.
        Text(
            text = "京ICP备00000000号-1 ›",
            modifier = Modifier.clickable { open("https://beian.miit.gov.cn/") },
            color = SysaTraColors.textTertiary,
            textAlign = TextAlign.Center,
            style = lineStyle,
        )
        // This line is plain text with no click handler.
        Text(
            text = "某某科技 版权所有",
            color = SysaTraColors.textTertiary,
            textAlign = TextAlign.Center,
            style = lineStyle,
        )
        // This line is plain text with no click handler.
        Text(
            text = "Copyright ©2026 SysaTra. All Rights Reserved.",
            color = SysaTraColors.textTertiary,
            textAlign = TextAlign.Center,
            style = lineStyle,
        )
    }
}
