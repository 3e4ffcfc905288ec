/*
 * Renders PersonNamingSheet and HiddenPeopleSheet on their own, with no MainActivity or database,
 * under a plain Application. Each test passes callbacks that record what the sheet hands back,
 * drives the sheet through the Compose rule, and compares the record. ComposeHostActivityRule is
 * ordered before the Compose rule, so it is set up first.
 */
package com.sysatra.feature.people

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The naming and hidden-people sheets of People home: what they hand back to the view model. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PeopleSheetsTest {
    /**
     * Order 0 makes this rule wrap the Compose rule at order 1, so it is set up before it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A cluster item with 2 photos, 2 faces and no representative image; the name is optional.
     */
    private fun cluster(id: String, name: String? = null) =
        PersonClusterItem(clusterId = id, displayName = name, photoCount = 2, faceCount = 2, representativeUri = null)

    @Test
    fun theNamingSheetRefusesABlankNameAndSavesATrimmedOne() {
        // Records each name handed to onSave, paired with its second, Boolean argument.
        val saved = mutableListOf<Pair<String, Boolean>>()
        compose.setContent {
            PersonNamingSheet(
                cluster = cluster("c1"),
                selectionMode = false,
                onDismiss = {},
                onSave = { name, me -> saved += name to me },
                onIgnore = {},
                onMergeIntoExisting = {},
                onReviewPhotos = {},
            )
        }
        // Typing only spaces must leave the continue button disabled.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText(context.getString(R.string.people_continue)).assertIsNotEnabled()
        // Replaces the blank text rather than appending to it.
        compose.onNode(hasSetTextAction()).performTextReplacement(" 奶奶 ")
        compose.onNodeWithText(context.getString(R.string.people_continue)).performClick()
        // Exactly one save, with the name trimmed and the second argument false.
        compose.runOnIdle { assertEquals(listOf("奶奶" to false), saved) }
    }

    @Test
    fun theHiddenSheetRestoresThePersonTapped() {
        val restored = mutableListOf<String>()
        compose.setContent {
            // One named and one unnamed person, in this order.
            HiddenPeopleSheet(
                hiddenPeople = listOf(cluster("c1", "爷爷"), cluster("c2")),
                onRestore = { restored += it },
                onDismiss = {},
            )
        }
        compose.onNodeWithText("爷爷").assertExists()
        // The unnamed person is shown with the unnamed label.
        compose.onNodeWithText(context.getString(R.string.people_unnamed)).assertExists()
        // Index 1 is the second restore button, c2's in list order.
        compose.onAllNodesWithText(context.getString(R.string.people_restore))[1].performClick()
        // Only the tapped person's id is handed back.
        compose.runOnIdle { assertEquals(listOf("c2"), restored) }
    }
}
