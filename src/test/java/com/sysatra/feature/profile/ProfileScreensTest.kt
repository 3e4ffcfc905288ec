/*
 * Drives profile screens in Compose under Robolectric and checks what their controls do. Settings
 * rows call their navigation callbacks, the nickname sheet decides when saving is allowed, the
 * version page runs an update check, and the welcome guide and a legal page report the choice and
 * back. ComposeHostActivityRule is ordered before the compose rule, so it applies first. Each test
 * starts with the session cleared and ends with the main Looper idled. StandInBackend.serverForApp
 * is called once before any test runs.
 */
package com.sysatra.feature.profile

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.navigation.checkForUpdate
import com.sysatra.app.update.AppUpdateManualNotice
import com.sysatra.core.common.AppUpdateDecision
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.timeline.FirstUseGuideDestination
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Profile's settings, nickname, version, guide and legal pages as their screens draw them. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule creates the
     * activity.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each test starts signed out, whatever an earlier test left in the token store.
     */
    @Before
    fun signedOut() = runBlocking { StandInBackend(context).tokenStore.clearSession() }

    /**
     * Runs whatever is still queued on the main Looper, such as coroutines the screens launched,
     * before the next test starts.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(id: Int) = context.getString(id)

    /**
     * Scrolling first brings rows lower in the list into view before the click; the lookup fails
     * if the text is missing or appears more than once.
     */
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    @Test
    fun settingsRowsOpenTheirPagesAndDeletionWaitsForTheNetwork() {
        // The settings screen gets a ProfileViewModel built through appViewModel, from the same
        // graph the app uses.
        val profile = appViewModel(ProfileViewModel::class.java)
        val opened = mutableListOf<String>()
        compose.setContent {
            ProfileSettingsScreen(
                onNavigateBack = { opened += "back" },
                onSignOut = { opened += "signOut" },
                onNavigateToHiddenPhotos = { opened += "hiddenPhotos" },
                onNavigateToHiddenPeople = { opened += "hiddenPeople" },
                onNavigateToLibraryScan = { opened += "libraryScan" },
                onNavigateToAlbumCloudSync = { opened += "albumCloudSync" },
                onNavigateToLoginMethods = { opened += "loginMethods" },
                onNavigateToLanguage = { opened += "language" },
                onNavigateToAiSuggestions = { opened += "aiSuggestions" },
                onNavigateToAccountDeletion = { opened += "accountDeletion" },
                onNavigateToFeedback = { opened += "feedback" },
                onReplayFeatureGuide = { opened += "guide" },
                onNavigateToAppVersion = { opened += "version" },
                appVersionLabel = "",
                versionName = "9.9.1",
                viewModel = profile,
            )
        }
        // Each callback appends its name, so the exact list expected below checks that every row
        // fires its own callback once and in click order; back and accountDeletion must never
        // appear.
        for (row in listOf(
            R.string.profile_row_hidden_photos, R.string.profile_row_hidden_people, R.string.profile_row_library_scan,
            R.string.profile_row_album_cloud_sync, R.string.profile_row_login_methods, R.string.profile_row_language,
            R.string.profile_feature_guide_replay, R.string.profile_row_feedback, R.string.profile_row_ai_suggestions,
            R.string.profile_row_version, R.string.profile_sign_out,
        )) click(row)
        assertEquals(
            listOf(
                "hiddenPhotos", "hiddenPeople", "libraryScan", "albumCloudSync", "loginMethods", "language",
                "guide", "feedback", "aiSuggestions", "version", "signOut",
            ),
            opened,
        )
        // The versionName passed in is drawn as text even though appVersionLabel is empty.
        compose.onNodeWithText("9.9.1").assertExists()

        // Offline, deleting the account is disabled and the note says why.
        compose.onNodeWithText(text(R.string.profile_account_deletion)).performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.profile_account_deletion_offline)).assertExists()
    }

    @Test
    fun theNicknameSheetSavesOnlyAValidChangedNameWhileOnline() {
        val saved = mutableListOf<String>()
        // A Compose state, so flipping it recomposes the sheet with the new isOnline without
        // another setContent.
        val online = mutableStateOf(true)
        compose.setContent {
            EditNicknameSheet(initialName = "Ann", isSaving = false, error = null, onDismiss = {}, onSave = { saved += it }, isOnline = online.value)
        }
        val field = compose.onNode(hasSetTextAction())
        val save = compose.onNodeWithText(text(R.string.profile_edit_nickname_save))
        // Trimmed, "  Ann " equals the initial "Ann", so nothing changed and save stays off; " A "
        // trims to one character and shows the length error; "  Ann Lin " trims to a changed name
        // of valid length.
        field.performTextReplacement("  Ann ")
        save.assertIsNotEnabled()
        field.performTextReplacement(" A ")
        save.assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.profile_edit_nickname_length_error)).assertExists()
        field.performTextReplacement("  Ann Lin ")
        save.assertIsEnabled()
        // Going offline disables save even for a valid name and shows the offline error; going
        // back online enables it again.
        online.value = false
        save.assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.profile_edit_nickname_offline_error)).assertExists()
        online.value = true
        // onSave receives the trimmed "Ann Lin" exactly once.
        save.performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("Ann Lin"), saved)
    }

    @Test
    fun theVersionPageChecksForAnUpdate() {
        // The repository comes from the app's Hilt entry point, so the check uses the same network
        // setup as the app.
        val repository = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).repository()
        // checkForUpdate writes these states: checking is false again once the check ends, and the
        // outcome lands in decision and notice.
        val checking = mutableStateOf(false)
        val decision = mutableStateOf<AppUpdateDecision?>(null)
        val notice = mutableStateOf<AppUpdateManualNotice?>(null)
        // As the app's tabs wire the page.
        compose.setContent {
            // onCheckForUpdate sets checking before launching, so the page sees the checking state
            // at once; the check then runs on MainScope, outside composition.
            AppVersionScreen(
                versionName = "9.9.1",
                isChecking = checking.value,
                onCheckForUpdate = {
                    checking.value = true
                    MainScope().launch { checkForUpdate(context, repository, checking, decision, mutableStateOf(false), notice) }
                },
                onNavigateBack = {},
            )
        }
        compose.onNodeWithText("9.9.1").assertExists()
        click(R.string.profile_row_check_update)
        // Polls for up to 10,000 ms; waitForIdle in each poll lets composition and main-thread
        // work move on while the request completes.
        compose.waitUntil(10_000) { compose.waitForIdle(); notice.value != null }
        // The stand-in server asks for no newer version.
        assertEquals(AppUpdateManualNotice.UpToDate, notice.value)
        // Once the check is done the flag is false and the check row shows its label again.
        assertFalse(checking.value)
        compose.onNodeWithText(text(R.string.profile_row_check_update)).assertExists()
    }

    @Test
    fun theWelcomeGuideReportsTheChosenPlaceAndLegalTextIsShown() {
        val chosen = mutableListOf<FirstUseGuideDestination?>()
        var back = false
        // Flipping this state swaps the guide for the legal page inside one content, because
        // setContent may only be called once per test.
        val showGuide = mutableStateOf(true)
        compose.setContent {
            if (showGuide.value) {
                FirstUseWelcomeSheet(FirstUseGuidePresentation.Replay, onChoose = { chosen += it }, onDetails = {})
            } else {
                PrivacyDetailScreen(title = "Terms", message = "First line\nSecond line", onNavigateBack = { back = true })
            }
        }
        // The choices scroll inside the sheet; the card's own click action is used.
        compose.onNodeWithText(text(R.string.profile_feature_guide_collect_title)).performSemanticsAction(SemanticsActions.OnClick)
        // Closing reports null, so the list holds the Collect choice and then the close.
        compose.onNodeWithText(text(R.string.profile_feature_guide_close)).performClick()
        assertEquals(listOf(FirstUseGuideDestination.Collect, null), chosen)

        showGuide.value = false
        // The two-line message is found as one text, newline included.
        compose.onNodeWithText("First line\nSecond line").assertExists()
        // Clicking the node with this content description reaches onNavigateBack, which sets back.
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(back)
    }

    companion object {
        /**
         * Runs once before this class's tests, before any screen is set.
         */
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
