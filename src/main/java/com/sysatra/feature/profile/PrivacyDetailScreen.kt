/*
 * Shows a full-screen page of plain policy or disclaimer text. The top bar displays the given
 * title and a back button that only invokes onNavigateBack. The body shows message as scrollable
 * text. The caller supplies both strings and handles navigation, so the screen keeps no state
 * beyond its scroll position.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

/**
 * **隐私政策 / 免责声明** 通用纯文本详情页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyDetailScreen(
    title: String,
    message: String,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the Scaffold, while the body Text starts from a fresh
    // Modifier. innerPadding comes before verticalScroll so text never slides under the top bar,
    // and the final 24.dp padding sits inside the scroll, so it moves with the text.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and the
                        // description is the screen-reader label.
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
    ) { innerPadding ->
        Text(
            text = message,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .background(SysaTraColors.background)
                .padding(24.dp),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
