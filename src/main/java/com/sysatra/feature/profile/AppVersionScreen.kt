/*
 * Renders an app-version page: a top bar with a back button, the launcher icon, the version text,
 * a fixed tappable line that opens a web page, and a single "check for update" row. All data and
 * actions come in as parameters, so the caller owns the version string, the checking flag and what
 * happens on back or on an update check. The screen only reads those values and passes clicks back
 * through the callbacks.
 */
package com.sysatra.feature.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Holds no state of its own and recomposes whenever the caller changes versionName or isChecking.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppVersionScreen(
    versionName: String,
    isChecking: Boolean,
    onCheckForUpdate: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val packageName = context.packageName
    // Keyed on packageName, so the drawable-to-bitmap conversion runs once and is reused across
    // recompositions instead of being repeated on every frame that recomposes.
    val appIcon = remember(packageName) {
        // The icon is rasterised at 192x192 pixels and then drawn at 88dp below, so it is scaled
        // to fit rather than drawn at its native size.
        context.packageManager.getApplicationIcon(context.applicationInfo).toBitmap(
            width = 192,
            height = 192,
        ).asImageBitmap()
    }
    // The Scaffold and the inner Column use the same background colour, so any area not covered by
    // the content looks the same as the page.
    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.app_version_title),
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.Outlined.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .background(SysaTraColors.background)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(28.dp))
            // Clipping comes after sizing, so the 22dp corner radius applies to the 88dp box the
            // bitmap is scaled into.
            Image(
                bitmap = appIcon,
                contentDescription = stringResource(R.string.profile_brand_name),
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(22.dp)),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = versionName,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                color = SysaTraColors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // The clickable modifier is applied before the padding, so the 24dp horizontal and 4dp
            // vertical padding count as part of the tap target.
            Text(
                text = "\u4eacICP\u590700000000\u53f7-1A",
                fontSize = 13.sp,
                color = SysaTraColors.textTertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .clickable {
                        // Sends an ACTION_VIEW intent for a fixed web address from the
                        // composable's context, and the system chooses which app handles it.
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://beian.miit.gov.cn/"),
                            ),
                        )
                    }
                    .padding(horizontal = 24.dp, vertical = 4.dp),
            )
            Spacer(Modifier.height(28.dp))
            // The group is given an empty title, so it is used only to frame the single row below.
            SysaTraSettingsGroup(
                title = "",
                modifier = Modifier.fillMaxWidth(),
            ) {
                // When isChecking is true, the row shows the "checking" description and gets a
                // null onClick, so taps do nothing until the caller clears the flag. When it is
                // false, there is no description and a tap calls onCheckForUpdate.
                SysaTraSettingsRow(
                    title = stringResource(R.string.profile_row_check_update),
                    description = if (isChecking) {
                        stringResource(R.string.profile_row_check_update_checking)
                    } else {
                        null
                    },
                    onClick = if (isChecking) null else onCheckForUpdate,
                )
            }
        }
    }
}
