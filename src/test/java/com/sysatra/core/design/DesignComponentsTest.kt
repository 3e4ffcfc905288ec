/*
 * Renders the theme and the shared components in one Compose tree under Robolectric, then checks
 * what reaches the semantics tree and the colours the theme supplies. It covers theme colours, the
 * unseen-count badge at zero, at a small count and above the cap, the offline banner, and primary
 * buttons that are disabled or loading.
 */
package com.sysatra.core.design

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.sysatra.core.design.components.OfflineBanner
import com.sysatra.core.design.components.UnseenCountBadge
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraTheme
import com.sysatra.feature.auth.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The theme and the shared components the screens draw with. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesignComponentsTest {
    /**
     * Order 0 makes ComposeHostActivityRule the outer rule, so it is applied around the compose
     * rule declared below.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun themedBadgesBannerAndButtonsShowTheirState() {
        // These are filled in during composition, inside SysaTraTheme, and read only after
        // setContent has run.
        var primary = Color.Unspecified
        var surface = Color.Unspecified
        compose.setContent {
            SysaTraTheme {
                primary = MaterialTheme.colorScheme.primary
                surface = MaterialTheme.colorScheme.surfaceContainer
                Column {
                    UnseenCountBadge(count = 0)
                    UnseenCountBadge(count = 7)
                    // 150 is over the cap, so the badge should read "99+" rather than "+150".
                    UnseenCountBadge(count = 150)
                    OfflineBanner()
                    SysaTraPrimaryButton(text = "Save", onClick = {}, enabled = false)
                    SysaTraPrimaryButton(text = "Send", onClick = {}, loading = true)
                }
            }
        }

        // The Material colour scheme is expected to carry SysaTraColors' primary and surface
        // values.
        assertEquals(SysaTraColors.Primary, primary)
        assertEquals(SysaTraColors.Surface, surface)
        // No badge for nothing unseen; counts above 99 are capped.
        compose.onNodeWithText("+0").assertDoesNotExist()
        compose.onNodeWithText("+7").assertExists()
        compose.onNodeWithText("99+").assertExists()
        compose.onNodeWithText("当前无网络连接，登录需要联网").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // A loading button shows its spinner instead of the label.
        compose.onNodeWithText("Send").assertDoesNotExist()
        // The disabled button and the loading button are both counted, so the badges and the
        // banner add no clickable nodes.
        assertEquals(2, compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size)
    }
}
