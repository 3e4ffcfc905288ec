package com.sysatra.feature.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupSummaryDto

/**
 * Top bar of the group detail screen: the group name (empty when unknown) and a back button.
 */
@androidx.compose.runtime.Composable
@OptIn(
    ExperimentalMaterial3Api::class,
) private fun CustomGroupDetailTopBar(
    dto: GroupSummaryDto?,
    onBack: () -> Unit,
) {
    // The bar uses the theme's background colour as its container so it shows no separate surface
    // tint. The AutoMirrored arrow flips under right-to-left layouts, and a back tap only calls
    // onBack.
    TopAppBar(
        title = { Text(dto?.name ?: "") },
        navigationIcon = {
            IconButton(
                onClick = onBack,
                content = {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Retour")
                },
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = SysaTraColors.background,
        ),
    )
}
