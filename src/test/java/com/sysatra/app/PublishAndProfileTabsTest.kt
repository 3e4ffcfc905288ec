package com.sysatra.app

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.addLibraryPhoto
import com.sysatra.feature.socialpublish.service.SocialDraftOpenRequest
import com.sysatra.feature.socialpublish.ui.questionnaire.QuestionnaireNotice
import com.sysatra.feature.socialpublish.ui.questionnaire.StylePersonaQuestionnaireViewModel
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Publish and Profile tabs as a signed-in user reaches them, with the app started from
 * MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so the lazy lists compose the rows the tests use.
@Config(qualifiers = "w400dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishAndProfileTabsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun text(id: Int) = context.getString(id)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signInWithFamily() = runBlocking {
        OnboardingStore(context).markPrivacyCompleted()
        StandInBackend(context).run {
            signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            repository.createFamily("我们的家")
        }
    }

    /** Runs the main looper (viewModelScope) until [done] holds. */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The app's own database file, opened beside the app's connection. */
    private fun appDatabase() = Room.databaseBuilder(context, SysaTraDatabase::class.java, "sysatra.db").build()

    private fun openTab(label: Int) {
        waitForText(text(label))
        compose.onNodeWithText(text(label)).performClick()
    }

    @Test
    fun publishTabShowsTheHistoryAndTheDraftEntryWritesACaptionForLibraryPhotos() {
        signInWithFamily()
        val database = appDatabase()
        runBlocking {
            for (id in listOf(41L, 42L)) {
                addLibraryPhoto(context, database, id, Uri.parse("content://media/external/images/media/$id"))
            }
        }
        database.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab(R.string.tab_publish)
            waitForText(text(R.string.publish_tab_segment_drafts))

            // Opened the way the tabs open a draft for chosen photos.
            EntryPointAccessors.fromApplication(context, com.sysatra.app.di.AppEntryPoint::class.java)
                .publishTabCoordinator().requestOpenSocialDraft(SocialDraftOpenRequest(mediaIds = listOf(41L, 42L)))
            val topicLabel = text(R.string.social_draft_preview_topic_label)
            waitForText(topicLabel)
            compose.onNode(hasSetTextAction() and hasText(topicLabel)).performScrollTo().performTextInput("海边的早晨")
            val generate = text(R.string.social_caption_picker_generate_cost).substringBefore("%")
            compose.onAllNodesWithText(generate, substring = true).onFirst().performScrollTo().performClick()

            // The stand-in's captions start with the topic: beside the topic field, a caption shows.
            compose.waitUntil(30_000) {
                compose.onAllNodesWithText("海边的早晨", substring = true).fetchSemanticsNodes().size >= 2
            }
        }
    }

    @Test
    fun profileTabShowsTheFamilyAndOpensSettings() {
        signInWithFamily()
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab(R.string.tab_profile)
            waitForText("我们的家", substring = true)
            compose.onNodeWithText(text(R.string.profile_settings_title)).performScrollTo().performClick()
            waitForText(text(R.string.profile_sign_out))
        }
    }

    @Test
    fun theStyleQuestionnaireSavesAPersonaWithItsSample() {
        signInWithFamily()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: StylePersonaQuestionnaireViewModel
            scenario.onActivity { model = ViewModelProvider(it)[StylePersonaQuestionnaireViewModel::class.java] }
            scenario.onActivity {
                model.skipToNaming()
                model.setDisplayName("海风")
                model.generateOrRegenerateSample(isRegenerate = false)
            }
            awaitUntil { model.state.value.samples.isNotEmpty() }
            assertEquals(null, model.state.value.sampleGenerationError)
            val sample = model.state.value.samples.single()
            scenario.onActivity { model.rateSample(sample.id, 5) }

            var saved = false
            scenario.onActivity { model.save { saved = true } }
            awaitUntil { saved }

            val database = appDatabase()
            val persona = runBlocking { database.stylePersonaDao().getAll() }.single { it.displayName == "海风" }
            database.close()
            // The sample the user liked became the persona's style example.
            assertTrue(persona.publishStyleExamplesRaw.contains(sample.text.take(8)))
        }
    }

    @Test
    fun aSampleRefusedForWantOfASessionFallsBackToTheSeedAndSaysWhy() {
        // No session: the sample request is refused.
        OnboardingStore(context).let { runBlocking { it.markPrivacyCompleted() } }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: StylePersonaQuestionnaireViewModel
            scenario.onActivity {
                model = ViewModelProvider(it)[StylePersonaQuestionnaireViewModel::class.java]
                model.generateOrRegenerateSample(isRegenerate = false)
            }
            awaitUntil { model.state.value.samples.isNotEmpty() }
            assertEquals(
                QuestionnaireNotice.Res(R.string.social_questionnaire_sample_err_unauthorized),
                model.state.value.sampleGenerationError,
            )
            // The seed text stands in for the sample, and the next one is paid.
            assertTrue(model.state.value.samples.single().text.isNotBlank())
            assertTrue(model.state.value.sampleCostsCredit)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
