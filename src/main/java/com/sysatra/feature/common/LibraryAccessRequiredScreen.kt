/*
 * Renders a centered, scrollable prompt for photo library access whose wording and main action
 * depend on the current PhotoLibraryAuthStatus and on the LibraryAccessContext. A Denied status
 * switches the title, description and primary button to the settings path through onOpenSettings,
 * while every other status uses the request path through onRequestPermission. NotDetermined adds a
 * resource-based note and a capability card, and the SecondaryTab context adds a line naming the
 * sections that need the permission. The screen keeps no state of its own: callers pass in the
 * status and react to the two callbacks.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.model.PhotoLibraryAuthStatus

/**
 * Explains why photo library access is needed and offers to request it,
 * or to open the system settings when access was denied.
 */
@Composable
fun LibraryAccessRequiredScreen(
    status: PhotoLibraryAuthStatus,
    context: LibraryAccessContext,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll in the chain, so the 24 dp inset sits inside the scrolled
    // content and moves with it rather than staying fixed at the viewport edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Outlined.Collections, null,
            modifier = Modifier.size(56.dp),
            tint = SysaTraColors.primary.copy(alpha = 0.75f),
        )
        Spacer(Modifier.height(24.dp))
        // This is a two-way choice: Denied gets the settings-oriented title, and any other status,
        // NotDetermined included, gets the on-device message.
        val title = if (status == PhotoLibraryAuthStatus.Denied) "需要相册权限" else "你的照片留在本机"
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            color = SysaTraColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // This follows the same Denied test as the title, so the heading and the body text always
        // describe the same state.
        val description = if (status == PhotoLibraryAuthStatus.Denied) {
            "请在系统设置中允许 SysaTra 读取照片，才能整理与人物识别。"
        } else {
            "集合相册在本机完成搜索、归类与识别——原图不会上传到我们的服务器。"
        }
        Text(
            description,
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        // Only NotDetermined adds the localized note and the capability card, so a Denied user
        // sees just the settings prompt without the extra detail.
        if (status == PhotoLibraryAuthStatus.NotDetermined) {
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.library_access_photo_location),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            Spacer(Modifier.height(16.dp))
            CapabilityListCard()
        }
        // This depends only on where the screen is shown, not on the status, so it can appear
        // together with either the Denied or the non-Denied content.
        if (context == LibraryAccessContext.SecondaryTab) {
            Spacer(Modifier.height(24.dp))
            Text(
                "照片、相册、人物都需要相册权限才能工作。",
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textTertiary,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The callback and the label below use the same Denied test, which keeps the action and
        // its text paired: Denied calls onOpenSettings, and any other status calls
        // onRequestPermission. The button spans 75% of the column width.
        SysaTraPrimaryButton(
            onClick = if (status == PhotoLibraryAuthStatus.Denied) onOpenSettings else onRequestPermission,
            modifier = Modifier.fillMaxWidth(0.75f),
        ) {
            Text(if (status == PhotoLibraryAuthStatus.Denied) "打开设置" else "允许访问照片")
        }
        if (status == PhotoLibraryAuthStatus.Denied) {
            TextButton(onClick = onRequestPermission) {}
        }
    }
}

/**
 * Draws a full-width surface whose 0.5 dp border uses the same 14 dp rounded shape as the Surface
 * itself, so the outline and the fill share their corners.
 */
@Composable
private fun CapabilityListCard() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 0.5.dp,
                color = SysaTraColors.border,
                shape = RoundedCornerShape(14.dp),
            ),
        shape = RoundedCornerShape(14.dp),
        color = SysaTraColors.surface,
    ) {}
}

/**
 * Places a 28 dp rounded tile in front of a medium-weight title, 12 dp apart and vertically
 * centered. The icon inside the tile is inset 4 dp on each side, so it draws at 28 − 2×4 = 20 dp.
 */
@Composable
fun CapabilityRow(icon: ImageVector, title: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            modifier = Modifier.size(28.dp),
            shape = RoundedCornerShape(7.dp),
            color = SysaTraColors.primarySubtle,
        ) {
            Icon(
                icon, null,
                modifier = Modifier.padding(4.dp),
                tint = SysaTraColors.primary,
            )
        }
        Text(
            title,
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.Medium,
        )
    }
}
