/*
 * Exercises saved memoirs end to end: records are written through MemoirGenerationStore into the
 * app's database, listed by MemoirLibraryViewModel, opened, copied and deleted by
 * MemoirReaderViewModel. Both view models come from appViewModel, so they read the same database
 * the test writes to. The single test runs in order: seed one local asset, save two memoirs, check
 * the library's order and covers, use the reader, delete, then reopen the deleted id. The database
 * is shared by the whole test and is closed only after the main looper has drained.
 */
package com.sysatra.feature.socialpublish

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirRecordAssembler
import com.sysatra.feature.socialpublish.memoir.ui.MemoirLibraryViewModel
import com.sysatra.feature.socialpublish.memoir.ui.MemoirReaderViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Saved memoirs: the library lists and deletes them, the reader opens one, through the app's own view models. */
@RunWith(RobolectricTestRunner::class)
class MemoirLibraryAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val database = DatabaseModule.provideDatabase(context)

    @After
    fun close() {
        // Running the queued main-looper tasks first lets pending view-model work finish while the
        // database is still open.
        shadowOf(Looper.getMainLooper()).idle()
        database.close()
    }

    /**
     * Saves one memoir with fixed style, billing and year fields and returns the stored record's
     * id. The cover is the first ref, so an empty refs list throws before anything is saved.
     */
    private fun saveMemoir(jobId: String, title: String, refs: List<String>, blocksJson: String) = runBlocking {
        MemoirGenerationStore(database).save(
            MemoirRecordAssembler.Snapshot(
                sourceJobId = jobId, variantId = "v1", title = title, coverRef = refs.first(), style = "warm",
                lengthPreset = "standard", billingMode = "credits", creditsCharged = 3, selectedYears = listOf(2025),
                orderedPhotoRefs = refs, blocksJson = blocksJson, photoCap = null,
            ),
        ).id
    }

    @Test
    fun aSavedMemoirIsListedWithItsCoverOpenedInTheReaderAndDeleted() {
        runBlocking {
            // Only media 7 has a local asset row, so only a memoir whose cover ref is "7" can
            // resolve a cover.
            database.localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 7, uri = "content://media/external/images/media/7", dateTakenMillis = 1L)))
        }
        val older = saveMemoir("job-1", "去年的海", listOf("9"), "[]")
        // The short pause gives the second memoir a later save time; the library is expected to
        // list it first.
        Thread.sleep(5)
        val id = saveMemoir("job-2", "那年夏天", listOf("7", "8"), """[{"id":"b1","kind":"paragraph","text":"我们在海边住了三天。"}]""")

        val library = appViewModel(MemoirLibraryViewModel::class.java)
        library.reload()
        // Waits on the library's rows until both memoirs are present, then uses that list for the
        // checks below.
        val rows = awaitOnMain(library.rows, "both memoirs") { it.takeIf { rows -> rows.size == 2 } }
        assertEquals(listOf(id, older), rows.map { it.record.id })
        assertEquals(7L, rows.first().cover?.mediaId)
        assertEquals(2, rows.first().photoCount)
        // The older memoir's only ref is "9", which has no local asset, so it gets no cover.
        assertEquals(null, rows.last().cover)

        val reader = appViewModel(MemoirReaderViewModel::class.java, "recordId" to id)
        val state = awaitOnMain(reader.state, "the memoir in the reader") { it.takeIf { s -> s.loaded } }
        assertEquals("那年夏天", state.title)
        assertEquals(listOf("7", "8"), state.orderedRefs)
        assertTrue(state.blocks.any { it.text == "我们在海边住了三天。" })
        // The copied text is read back from the system clipboard and must hold both the title and
        // the paragraph block.
        reader.copyFull(context)
        val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("那年夏天") && copied.contains("我们在海边住了三天。"))

        var deleted = false
        reader.delete { deleted = true }
        // Waits on reader state emissions while checking the flag that the delete callback sets.
        awaitOnMain(reader.state, "delete done") { deleted.takeIf { it } }
        library.reload()
        awaitOnMain(library.rows, "only the older memoir") { it.takeIf { rows -> rows.map { r -> r.record.id } == listOf(older) } }

        // A new reader for the deleted id is expected to finish loading and mark the record as
        // missing.
        val missing = appViewModel(MemoirReaderViewModel::class.java, "recordId" to id)
        assertTrue(awaitOnMain(missing.state, "a missing memoir") { it.takeIf { s -> s.loaded } }.missing)
    }
}
