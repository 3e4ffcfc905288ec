package com.sysatra.feature.socialpublish

import android.app.Application
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.network.NetworkModule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.KeyFactCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCatalog
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.StylePersonaRemoteAPI
import com.sysatra.feature.socialpublish.service.StylePersonaTemplateApplicator
import com.sysatra.feature.socialpublish.ui.AddPhotosCopy
import com.sysatra.feature.socialpublish.ui.DraftPreviewComponentsCopy
import com.sysatra.feature.socialpublish.ui.ShopCardEditorCopy
import com.sysatra.feature.socialpublish.ui.SocialCaptionPickerCopy
import com.sysatra.feature.socialpublish.ui.StylePersonaSettingsCopy
import com.sysatra.feature.socialpublish.ui.questionnaire.QuestionnaireCopy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Publish tab's ways into the draft editor and the editor's tools, its caption history list and current draft, and its personas, through the app's navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val app = SignedInTabs()

    /** A library photo with its image served at its MediaStore uri. */
    private fun libraryPhoto(mediaId: Long) = runBlocking {
        val database = DatabaseModule.provideDatabase(context)
        addLibraryPhoto(context, database, mediaId, Uri.parse("content://media/external/images/media/$mediaId"))
        database.close()
    }

    /** Waits for the editor's deliver button to be enabled, which it is only with the draft's photos in. */
    private fun awaitEditorWithPhotos() {
        val deliver = hasText("Draft preview deliver to", substring = true)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(deliver and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(deliver).assertIsEnabled()
    }

    private fun awaitText(text: String) =
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A saved draft of photo 52, "海边的周末", listed on the Publish tab. */
    private fun showSavedDraft() {
        libraryPhoto(52)
        runBlocking {
            val database = DatabaseModule.provideDatabase(context)
            val history = CaptionGenerationHistoryStore(database)
            history.ensureSession("draft-52", listOf("52"), personaId = null)
            history.saveDraftCaption("draft-52", SocialPlatform.XIAOHONGSHU, null, "海边的周末", listOf("52"), null)
            database.close()
        }
        app.compose.onNodeWithText("Tab publish").performClick()
        awaitText("海边的周末")
    }

    /** The saved draft of photo 52 opened from its row on the Publish tab. */
    private fun openSavedDraft() {
        showSavedDraft()
        app.compose.onNodeWithText("海边的周末").performClick()
        awaitEditorWithPhotos()
    }

    @Test
    fun aDraftRowOpensItsSavedDraft() {
        openSavedDraft()
    }

    @Test
    fun theDraftLastOpenedIsClosedFromThePublishTab() {
        openSavedDraft()
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        val close = context.getString(PublishHistoryCopy.closeCurrentRes())
        awaitText(close)
        app.compose.onNodeWithText(close).performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(close)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theLongFormListsLoadErrorIsDismissedAndStaysGone() {
        // Only the long-form list's server is closed: its client reads the address when the Publish tab first asks for it.
        System.setProperty("sysatra.article.baseUrl", "http://127.0.0.1:1/")
        try {
            showSavedDraft()
            val hint = context.getString(PublishHistoryCopy.longformLoadPartialHintRes())
            awaitText(hint)
            app.compose.onNodeWithText(context.getString(PublishHistoryCopy.longformLoadDismissRes())).performClick()
            app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(hint)).fetchSemanticsNodes().isEmpty() }
            // The tab's next loads (the published segment, then the drafts again) leave it dismissed.
            app.compose.onNodeWithText(context.getString(PublishHistoryCopy.segmentPublishedRes())).performClick()
            app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("海边的周末")).fetchSemanticsNodes().isEmpty() }
            app.compose.onNodeWithText(context.getString(PublishHistoryCopy.segmentDraftsRes())).performClick()
            awaitText("海边的周末")
            app.compose.onNodeWithText(hint).assertDoesNotExist()
        } finally {
            StandInBackend.serverForApp()
        }
    }

    @Test
    fun thePublishedSegmentOpensTheCaptionHistoryList() {
        runBlocking {
            val database = DatabaseModule.provideDatabase(context)
            CaptionGenerationHistoryStore(database).apply {
                ensureSession("sent-1", listOf("7"), personaId = null)
                markDelivered("sent-1", SocialPlatform.XIAOHONGSHU, "周末去看海", listOf("7"), "batch-1", null)
            }
            database.close()
        }
        app.compose.onNodeWithText("Tab publish").performClick()
        val published = context.getString(PublishHistoryCopy.segmentPublishedRes())
        awaitText(published)
        app.compose.onNodeWithText(published).performClick()
        val history = context.getString(CaptionPublishHistoryCopy.titleRes())
        awaitText(history)
        app.compose.onNodeWithText(history).performClick()
        // The list screen in place of the tab: its title, the post, and no segment bar.
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodes(hasText(published)).fetchSemanticsNodes().isEmpty() &&
                app.compose.onAllNodes(hasText(history)).fetchSemanticsNodes().isNotEmpty() &&
                app.compose.onAllNodes(hasText("周末去看海", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Scrolls the editor until [node] is on screen (the test device's screen is small, the editor's items tall). */
    private fun scrollEditorTo(node: SemanticsMatcher) {
        app.compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(node)
        app.compose.onNode(node).performScrollTo()
    }

    /** The saved draft's first captions: the first generation asks before the photos are uploaded, and goes on once allowed; [choose] sets caption options first. */
    private fun generateCaptions(choose: () -> Unit = {}) {
        openSavedDraft()
        choose()
        val generate = hasText("Caption picker generate cost", substring = true)
        scrollEditorTo(generate)
        app.compose.onNode(generate).performClick()
        val allow = context.getString(R.string.social_draft_vision_consent_allow)
        awaitText(allow)
        app.compose.onNodeWithText(allow).performClick()
        // Allowed, the captions are generated: the button offers another generation.
        app.compose.waitUntil(30_000) { app.compose.onAllNodes(hasText("Caption picker generate again", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun thePickedBodyCanBeRefinedOnItsOwn() {
        generateCaptions()
        val refineThis = hasText(context.getString(SocialCaptionPickerCopy.refineThisItemRes()))
        scrollEditorTo(refineThis)
        app.compose.onNode(refineThis).performClick()
        awaitText(context.getString(SocialCaptionPickerCopy.refineAnchoredTitleRes()))
    }

    /** Taps the chip [label] in the editor's sideways-scrolling chip row whose first chip reads [first]. */
    private fun pickChip(first: String, label: String) {
        scrollEditorTo(hasText(first, substring = true))
        // The row is held by its node id: its first chip leaves it as it scrolls.
        val row = app.compose.onAllNodes(hasScrollToNodeAction() and hasAnyChild(hasText(first, substring = true))).onLast().fetchSemanticsNode().id
        app.compose.onNode(SemanticsMatcher("chip row") { it.id == row }).performScrollToNode(hasText(label))
        app.compose.onNode(hasText(label)).performScrollTo().performClick()
    }

    @Test
    fun theCaptionOptionsChosenInTheEditorGoWithTheCaptionRequest() {
        generateCaptions {
            scrollEditorTo(hasText("Caption generation advanced options"))
            app.compose.onNodeWithText("Caption generation advanced options").performClick()
            pickChip("Publish context archetype natural", "Publish context archetype grass")
            pickChip("Publish context detail abstract", "Publish context detail abstract")
            pickChip("Caption angle auto", "Caption angle listicle")
            pickChip("Caption voice natural", "Caption voice literary")
            scrollEditorTo(hasText("Caption generation fun playful"))
            app.compose.onNodeWithText("Caption generation fun playful").performClick()
        }
        val request = app.backend.server.lastCaptionJobRequest()!!
        assertEquals(
            listOf("grass_note", "abstract", "listicle", "literary_youth", 2L),
            listOf("caption_archetype", "detail_level", "caption_angle", "voice_preset", "fun_level").map { request[it] },
        )
    }

    @Test
    fun aRefineDirectionChosenUnderTheCaptionsGoesWithTheNextGeneration() {
        generateCaptions()
        pickChip("MORE_CASUAL", "SHORTER")
        val again = hasText("Caption picker generate again", substring = true)
        scrollEditorTo(again)
        app.compose.onNode(again).performClick()
        // The main looper runs between checks: the generation starts there.
        app.compose.waitUntil(30_000) {
            app.compose.waitForIdle()
            (app.backend.server.lastCaptionJobRequest()?.get("refine") as? Map<*, *>)?.get("direction_ids") == listOf("shorter")
        }
    }

    @Test
    fun aLibraryPhotoAddedToTheDraftJoinsItsPhotos() {
        libraryPhoto(53)
        openSavedDraft()
        // The button is past the edge of the test's small screen, in the row of photo actions: clicked through its action.
        val add = hasText(context.getString(AddPhotosCopy.titleRes()))
        scrollEditorTo(add)
        app.compose.onNode(add).performSemanticsAction(SemanticsActions.OnClick)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasContentDescription("53")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("53").performClick()
        app.compose.onNodeWithText(AddPhotosCopy.confirm(1)).performClick()
        // With two photos the draft's photos can be sorted.
        val sort = hasText(context.getString(DraftPreviewComponentsCopy.photoSortMenuRes())) and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(sort).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The saved draft, written as a persona made from the food template, which asks for key facts and has a shop card. */
    private fun openSavedDraftAsAFoodPersona() {
        runBlocking {
            val database = DatabaseModule.provideDatabase(context)
            val template = StylePersonaTemplateCatalog.template("discovery.food_grass")!!
            database.stylePersonaDao().upsert(StylePersonaTemplateApplicator.entityFrom(template, "街角食记", "🍜", null, 0))
            database.close()
        }
        openSavedDraft()
        scrollEditorTo(hasText("街角食记", substring = true))
        app.compose.onNode(hasText("街角食记", substring = true)).performClick()
    }

    @Test
    fun theFoodPersonasKeyFactsAreFilledInTheEditor() {
        openSavedDraftAsAFoodPersona()
        val shopName = hasSetTextAction() and hasText(context.getString(KeyFactCopy.labelRes("shop_name")))
        app.compose.waitUntil(15_000) { runCatching { scrollEditorTo(shopName) }.isSuccess }
        app.compose.onNode(shopName).performTextInput("鮨一")
        awaitText("鮨一")
    }

    @Test
    fun aShopCardEditedInTheEditorIsStoredWithThePersona() {
        openSavedDraftAsAFoodPersona()
        val shopCard = hasText(context.getString(ShopCardEditorCopy.titleRes()))
        app.compose.waitUntil(15_000) { runCatching { scrollEditorTo(shopCard) }.isSuccess }
        app.compose.onNode(shopCard).performClick()
        val name = context.getString(ShopCardEditorCopy.businessNameRes())
        awaitText(name)
        app.compose.onNode(hasSetTextAction() and hasText(name)).performTextInput("街角面馆")
        app.compose.onAllNodesWithText(context.getString(R.string.feature_socialpublish_next_step))[0].performClick()
        awaitStored { database -> database.stylePersonaDao().getAll().any { it.shopCardsRaw.contains("街角面馆") } }
    }

    /** Waits until [stored] holds in the app's database, letting the main looper run between checks: the view models' work starts there. */
    private fun awaitStored(stored: suspend (SysaTraDatabase) -> Boolean) = app.compose.waitUntil(15_000) {
        app.compose.waitForIdle()
        val database = DatabaseModule.provideDatabase(context)
        runBlocking { stored(database) }.also { database.close() }
    }

    /** From the personas page (after its first sync), the second template's preview, "use", then [choice]; the second template is not a starter. */
    private fun createFromTheSecondTemplate(choice: String) {
        app.compose.onNodeWithText("Tab publish").performClick()
        app.compose.onNodeWithContentDescription(context.getString(PublishHistoryCopy.personasA11yRes())).performClick()
        // The page's first sync replaces the local personas and seeds the starters: done before the new one.
        val templates = StylePersonaTemplateCatalog.all
        awaitStored { database -> database.stylePersonaDao().getAll().any { it.sourceTemplateId == templates.first().id } }
        app.compose.onNodeWithText(context.getString(StylePersonaSettingsCopy.createFromTemplateRes())).performClick()
        // The second template (not a starter): its preview, and from it "use".
        val preview = context.getString(QuestionnaireCopy.templatePreviewRes())
        awaitText(preview)
        app.compose.onAllNodesWithText(preview)[1].performClick()
        app.compose.onNode(hasText(context.getString(QuestionnaireCopy.templateUseRes())) and hasAnyAncestor(isDialog())).performClick()
        awaitText(choice)
        app.compose.onNodeWithText(choice).performClick()
    }

    @Test
    fun aPersonaMadeFromATemplateOnThePersonasPageBecomesTheActiveOne() {
        createFromTheSecondTemplate(context.getString(QuestionnaireCopy.templateConfirmCreateAndActivateRes()))
        val active = ActivePersonaStore(context)
        awaitStored { database -> active.activeId()?.let { database.stylePersonaDao().getById(it) }?.sourceTemplateId == StylePersonaTemplateCatalog.all[1].id }
    }

    /** "Create and edit" from the second template: the editor's name field, once the persona's first push is over (the server's id on the row). */
    private fun editANewTemplatePersona(): SemanticsMatcher {
        createFromTheSecondTemplate(context.getString(QuestionnaireCopy.templateConfirmCreateAndEditRes()))
        val template = StylePersonaTemplateCatalog.all[1]
        val nameField = hasSetTextAction() and hasText(template.defaultName)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(nameField).fetchSemanticsNodes().isNotEmpty() }
        awaitStored { database -> database.stylePersonaDao().getAll().any { it.sourceTemplateId == template.id && it.remoteId == it.id } }
        return nameField
    }

    @Test
    fun createAndEditFromATemplateOpensTheContextEditorOnThePersonaAsTheServerKeysIt() {
        // The editor still saves that persona: a rename, submitted.
        app.compose.onNode(editANewTemplatePersona()).performTextReplacement("海边的新名字")
        app.compose.onNode(hasSetTextAction() and hasText("海边的新名字")).performImeAction()
        awaitStored { database -> database.stylePersonaDao().getAll().any { it.sourceTemplateId == StylePersonaTemplateCatalog.all[1].id && it.displayName == "海边的新名字" } }
    }

    @Test
    fun aNameChangedInTheContextEditorIsKeptWhenTheEditorIsLeft() {
        app.compose.onNode(editANewTemplatePersona()).performTextReplacement("海边的新名字")
        // Another tab: the editor leaves the screen (the Publish tab keeps it for its return).
        app.compose.onNodeWithText("Tab albums").performClick()
        // Once the editor is gone (its save done) and the server and the device agree on the persona's name, it is the new one.
        val remote = StylePersonaRemoteAPI(NetworkModule.provideOkHttpClient(app.backend.tokenStore, context))
        var settled: String? = null
        awaitStored { database ->
            val row = database.stylePersonaDao().getAll().firstOrNull { it.sourceTemplateId == StylePersonaTemplateCatalog.all[1].id }
            val names = remote.list(app.backend.tokenStore.getAccessToken()!!).filter { it.id == row?.id }.map { it.displayName }
            val editorGone = app.compose.onAllNodes(hasSetTextAction() and hasText("海边的新名字")).fetchSemanticsNodes().isEmpty()
            settled = row?.displayName?.takeIf { it in names && editorGone }
            settled != null
        }
        assertEquals("海边的新名字", settled)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
