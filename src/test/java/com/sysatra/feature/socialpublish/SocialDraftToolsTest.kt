/*
 * Tests draft-editor operations that each carry a rule of their own. The editor helper signs in,
 * seeds the library photos, waits until the entry state holds all of them, and wires the caption
 * view model. So any test using it needs every id to exist in the library. Tests of the caption
 * view model alone either restore a generation pack directly or replace its quota and variants
 * providers. The long-form tests call LongformGroupingExtractor directly with photo snapshots.
 */
package com.sysatra.feature.socialpublish

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.domain.AnnotationSource
import com.sysatra.feature.socialpublish.domain.ArticlePhotoGrouping
import com.sysatra.feature.socialpublish.domain.ArticleSection
import com.sysatra.feature.socialpublish.domain.CaptionBodyVariantV2
import com.sysatra.feature.socialpublish.domain.CaptionV2BatchEntry
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.LongformGroupingExtractor
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.PhotoMetadataSnapshot
import com.sysatra.feature.socialpublish.domain.SocialCaptionTargetBodyLength
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.QuotaAPIResult
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.ui.SocialDraftEntryViewModel
import com.sysatra.feature.socialpublish.ui.SocialDraftViewModel
import com.sysatra.feature.timeline.awaitOnMain
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The draft editor's tools with rules of their own: photo order, the draft pool, copying, caption length,
 * picking a generated title and body, the hero product and the long-form grouping edits.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialDraftToolsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A signed-in editor with library photos [ids] (taken at [takenAt]) in that order, wired to its caption view model. */
    private fun editor(ids: List<Long>, takenAt: (Long) -> Long = { 1L }): Pair<SocialDraftEntryViewModel, SocialDraftViewModel> = runBlocking {
        AuthTokenStore(context).clearSession()
        StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits())
        // Opened only long enough to seed the photos, and closed before the view models are
        // created.
        val database = DatabaseModule.provideDatabase(context)
        for (id in ids) addLibraryPhoto(context, database, id, Uri.parse("content://sysatra.test.photos/$id"), takenAt(id))
        database.close()
        val entry = appViewModel(SocialDraftEntryViewModel::class.java)
        val draft = appViewModel(SocialDraftViewModel::class.java)
        entry.prepare(ids)
        // Waits until every seeded id is in the draft. An id missing from the library would make
        // this wait never succeed.
        awaitOnMain(entry.state, "the draft's photos") { s -> s.orderedRefs.takeIf { it.size == ids.size } }
        entry.wireDraftViewModel(draft)
        entry to draft
    }

    @Test
    fun sortingByTimePutsThePhotosInTheOrderTheyWereTaken() {
        // Taken-at times are id × 1000, so 72, 73 and 71 map to 72000, 73000 and 71000. Sorting
        // ascending gives 71, 72, 73.
        val (entry, draft) = editor(listOf(72L, 73L, 71L)) { id -> id * 1_000 }
        entry.sortPhotosByTime(ascending = true, draft)
        awaitOnMain(entry.state, "the photos by time") { s -> s.orderedRefs.takeIf { it == listOf("71", "72", "73") } }
    }

    @Test
    fun aDismissedPhotoGoesToTheDraftPoolFirstAndLeavesTheDraftFromThere() {
        val (entry, _) = editor(listOf(81L, 82L, 83L))
        // The first demotion keeps 81 in the draft: it is pinned in the draft pool and moved to
        // the end.
        entry.demoteToDraftPool("81", SocialPlatform.XIAOHONGSHU)
        val demoted = awaitOnMain(entry.state, "the photo in the draft pool") { s -> s.takeIf { "81" in s.draftPoolPinnedRefs } }
        assertEquals(listOf("82", "83", "81"), demoted.orderedRefs)
        // Demoting the photo again once it is pinned removes it from the draft altogether.
        entry.demoteToDraftPool("81", SocialPlatform.XIAOHONGSHU)
        awaitOnMain(entry.state, "the photo out of the draft") { s -> s.orderedRefs.takeIf { it == listOf("82", "83") } }
    }

    @Test
    fun copyingTheBodyPublishesTheDraftWhileCopyingTheTitleDoesNot() {
        val (entry, _) = editor(listOf(91L, 92L))
        val caption = SocialDeliverCaption(shortTitle = "海边", body = "周末的海边很安静", hashtags = listOf("#海边"))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val database = DatabaseModule.provideDatabase(context)
        // Reads the records for the current session each time it is called, so it always sees the
        // latest writes.
        val records = { runBlocking { database.publishedRecordDao().getByDraftId(entry.sessionId()!!) } }

        assertTrue(entry.copyTitle(caption, SocialPlatform.XIAOHONGSHU))
        assertEquals("海边", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Runs queued work first, so an empty result means copying the title really wrote no
        // records.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(records().isEmpty())

        assertTrue(entry.copyBody(caption, SocialPlatform.XIAOHONGSHU))
        assertEquals("周末的海边很安静", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The predicate reads the database rather than the state, waiting for one record per
        // photo: two, for ids 91 and 92.
        val published = awaitOnMain(entry.state, "the published records") { records().takeIf { it.size == 2 } }
        // Each record holds the copied body, not the title.
        assertTrue(published.all { it.captionText == "周末的海边很安静" })
        database.close()
    }

    @Test
    fun aLongBodyTurnsOnEnhancementAndAShortOneTurnsItOffUnlessTheUserChoseIt() {
        val draft = appViewModel(SocialDraftViewModel::class.java)
        // Choosing the 500-character length switches enhancement on, and choosing 100 switches it
        // off again.
        draft.setTargetBodyLength(SocialCaptionTargetBodyLength.CHARS_500)
        assertTrue(draft.uiState.value.generationOptions.captionEnhancement)
        draft.setTargetBodyLength(SocialCaptionTargetBodyLength.CHARS_100)
        assertFalse(draft.uiState.value.generationOptions.captionEnhancement)

        // Once the user has set enhancement, changing the length in either direction leaves it on.
        draft.setCaptionEnhancement(true)
        draft.setTargetBodyLength(SocialCaptionTargetBodyLength.CHARS_500)
        draft.setTargetBodyLength(SocialCaptionTargetBodyLength.CHARS_100)
        assertTrue(draft.uiState.value.generationOptions.captionEnhancement)
    }

    @Test
    fun aPickedTitleAndBodyFillTheCaptionAndABodyTappedAgainIsDropped() {
        val draft = appViewModel(SocialDraftViewModel::class.java)
        val batchContext = PhotoBatchCaptionContext("b1", 1, 0, emptyList(), emptyList(), "海边", emptyList())
        // One batch with two titles and two bodies, so the second title and body can be picked by
        // index.
        val pack = CaptionV2GenerationPack(
            generationId = "g1",
            titles = listOf("海边的周末", "安静的下午"),
            bodies = listOf(CaptionBodyVariantV2("v1", "记录", "第一版正文"), CaptionBodyVariantV2("v2", "感受", "第二版正文")),
            hashtags = emptyList(),
            flaggedTerms = emptyList(),
            creditsRemaining = 5,
            batchContext = batchContext,
        )
        // Restoring a batch fills the caption with its first body.
        draft.restorePersistedBatches(listOf(CaptionV2BatchEntry(pack)))
        assertEquals("第一版正文", draft.uiState.value.captionBody)

        // (0, 1) picks the second title of the first batch, and the line below does the same for
        // bodies.
        draft.tapTitleCard(0, 1)
        draft.tapBodyCard(0, 1)
        assertEquals("安静的下午", draft.uiState.value.titleText)
        assertEquals("第二版正文", draft.uiState.value.captionBody)
        // Tapping the selected body again deselects it.
        draft.tapBodyCard(0, 1)
        assertFalse(draft.isBodySelected(0, 1))
    }

    @Test
    fun aGeneratedBatchWithoutLegacyVariantsKeepsItsOwnBody() {
        val draft = appViewModel(SocialDraftViewModel::class.java)
        val batchContext = PhotoBatchCaptionContext("b1", 1, 0, emptyList(), emptyList(), "海边", emptyList())
        val pack = CaptionV2GenerationPack(
            generationId = "g1",
            titles = listOf("海边的周末"),
            bodies = listOf(CaptionBodyVariantV2("v1", "记录", "生成的正文")),
            hashtags = emptyList(),
            flaggedTerms = emptyList(),
            creditsRemaining = 5,
            batchContext = batchContext,
        )
        // Replaces the quota check with a fixed balance of 100 credits, so generation can proceed.
        draft.quotaProvider = { QuotaAPIResult(creditsRemaining = 100) }
        // The result has no legacy variants and only a v2 pack. The body must come from the pack.
        draft.variantsProvider = { _, _, _, _ -> SocialCaptionService.VariantsResult(variants = emptyList(), v2Pack = pack) }
        draft.generateVariants()
        val state = awaitOnMain(draft.uiState, "the generated batch") { s -> s.takeIf { it.v2Batches.isNotEmpty() && !it.isGenerating } }
        assertEquals("生成的正文", state.captionBody)
    }

    @Test
    fun theHeroProductIsSelectedWithItAndStaysSelectedWhenItIsNoLongerTheHero() {
        val (entry, _) = editor(listOf(95L))
        // Making a product the hero also adds it to the selected products.
        entry.toggleHero("手冲咖啡")
        val hero = entry.state.value
        assertEquals("手冲咖啡", hero.captionContext.heroProductName)
        assertTrue("手冲咖啡" in hero.captionContext.selectedProductNames)
        // A second toggle clears the hero, but the product stays selected.
        entry.toggleHero("手冲咖啡")
        val cleared = entry.state.value
        assertEquals(null, cleared.heroProductName)
        assertTrue("手冲咖啡" in cleared.selectedProductNames)
    }

    @Test
    fun groupingEditsAddDaysAndPlacesAndMarkAnEditedAnnotationAsTheUsers() {
        val draft = appViewModel(SocialDraftViewModel::class.java)
        val day = ArticleSection(title = "Day 1", refs = listOf("1", "2"))
        // Starts from one extracted day holding refs 1 and 2, at no credit cost.
        draft.applyLocalGrouping(ArticlePhotoGrouping(listOf(day), isStructureExtracted = true, extractionCreditCost = 0))
        // Appends the next day, titled "Day 2".
        draft.addGroupingDay()
        // Adds one place under the first day.
        draft.addGroupingPoi(day.id)
        // Editing the annotation also marks its source as edited by the user.
        draft.updateGroupingAnnotation(day.id, "第一天在海边")
        val sections = draft.uiState.value.advancedGrouping!!.sections
        assertEquals(listOf("Day 1", "Day 2"), sections.map { it.title })
        assertEquals(1, sections[0].children.size)
        assertEquals("第一天在海边", sections[0].annotation)
        assertEquals(AnnotationSource.USER_EDITED, sections[0].annotationSource)

        // Deleting the only place leaves the first day with no children.
        draft.deleteGroupingPoi(sections[0].children[0].id)
        assertTrue(draft.uiState.value.advancedGrouping!!.sections[0].children.isEmpty())
    }

    @Test
    fun dayGroupsOfLastYearsTripCarryTheYear() {
        // A date one year back, in June, on the 3rd, at noon.
        val taken = Calendar.getInstance().apply {
            add(Calendar.YEAR, -1)
            set(Calendar.MONTH, Calendar.JUNE)
            set(Calendar.DAY_OF_MONTH, 3)
            set(Calendar.HOUR_OF_DAY, 12)
        }
        // A snapshot with only a ref and a time. Every other field is null.
        val photo = PhotoMetadataSnapshot("1", taken.timeInMillis, null, null, null)
        // autoGroupByDay returns a nullable grouping, so the !! fails the test if no grouping is
        // made.
        val grouping = LongformGroupingExtractor.autoGroupByDay(listOf(photo), listOf("1"))!!
        // One photo makes one section, whose title carries the full date with last year's year.
        assertEquals("Day 1 · ${taken.get(Calendar.YEAR)}年6月3日", grouping.sections.single().title)
    }

    @Test
    fun aDayWithMorePlacesThanTheCapKeepsEveryPhoto() {
        // 21 photos of one day without GPS make one more place than a day holds.
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        val refs = (1..21).map { "$it" }
        val grouping = LongformGroupingExtractor.autoGroupByDay(refs.map { PhotoMetadataSnapshot(it, noon, null, null, null) }, refs)!!
        // Compared as sets: every ref must land in some section or place, even beyond the cap.
        assertEquals(refs.toSet(), grouping.allGroupedRefs())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test, so every view model created in this class talks to the
            // StandInBackend server.
            StandInBackend.serverForApp()
        }
    }
}
