/*
 * Renders PublishPlaceholderTabScreen on its own in a plain Application and checks that its title,
 * its tagged placeholder node and both empty-state texts are displayed.
 */
package com.sysatra.feature.socialpublish

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.socialpublish.ui.PublishPlaceholderCopy
import com.sysatra.feature.socialpublish.ui.PublishPlaceholderTabScreen
import com.sysatra.feature.socialpublish.ui.SocialPublishUiTestTags
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The publish tab's empty state: its title bar and the notice that publishing is coming. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublishPlaceholderTabScreenTest {
    /**
     * The host rule has order 0 and so wraps the compose rule, which has order 1.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun theEmptyPublishTabSaysPublishingIsComing() {
        // The screen is composed with no arguments.
        compose.setContent { PublishPlaceholderTabScreen() }

        compose.onNodeWithText(PublishPlaceholderCopy.TITLE).assertIsDisplayed()
        // The tag check finds the placeholder node even if its texts change.
        compose.onNodeWithTag(SocialPublishUiTestTags.PUBLISH_PLACEHOLDER).assertIsDisplayed()
        compose.onNodeWithText(PublishPlaceholderCopy.EMPTY_TITLE).assertIsDisplayed()
        compose.onNodeWithText(PublishPlaceholderCopy.EMPTY_BODY).assertIsDisplayed()
    }
}
