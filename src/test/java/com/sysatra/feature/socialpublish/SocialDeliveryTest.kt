/*
 * Drives SocialPlatformDeliverRouter over a real PendingAlbumDeliverService. A FakeMediaStore is
 * registered under the media store authority, so inserted rows and their written bytes can be
 * inspected. setUp puts only ids 1 to 3 into the library, so any other id is undeliverable, and it
 * pre-registers an output stream for each row uri the fake hands out. The tests cover file order
 * and naming, reporting of skipped ids, per-platform clipboard text and image caps, refusal of an
 * empty selection, and opening target apps through the shadow package manager.
 */
package com.sysatra.feature.socialpublish

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.socialpublish.delivery.PendingAlbumDeliverService
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverError
import com.sysatra.feature.socialpublish.delivery.SocialDeliverImageCap
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.delivery.SocialDeliverPasteboard
import com.sysatra.feature.socialpublish.delivery.SocialPendingAlbumSpec
import com.sysatra.feature.socialpublish.delivery.SocialPendingAlbumStore
import com.sysatra.feature.socialpublish.delivery.SocialPlatformDeliverRouter
import com.sysatra.feature.socialpublish.delivery.SocialTargetAppLauncher
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import java.io.ByteArrayOutputStream
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Handing a post to its target app: the photos are copied in order into the pending album, the
 * caption goes to the clipboard, and each platform's image cap and launch route apply.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialDeliveryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Rebuilt in setUp before every test, so no rows or photos carry over between tests.
     */
    private lateinit var database: SysaTraDatabase
    private lateinit var media: FakeMediaStore
    private lateinit var router: SocialPlatformDeliverRouter
    /**
     * The trailing space in the body and the leading space in " #周末" let the tests check trimming:
     * the clipboard later holds "周末去看海" and "#海边 #周末".
     */
    private val caption = SocialDeliverCaption(shortTitle = "海边", body = "周末去看海 ", hashtags = listOf("#海边", " #周末"))

    @Before
    fun setUp() = runBlocking {
        database = Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java).allowMainThreadQueries().build()
        // Installs the fake as the provider for MediaStore.AUTHORITY, so inserts and updates made
        // by the delivery service land in media.rows.
        media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // The copies' bytes are kept in memory, at the uris the fake store hands out in order.
        for (row in 1..20) {
            // The nth insert into this collection uri returns the same uri with "/n" appended (see
            // FakeMediaStore.insert). Registering these uris in advance gives each copy somewhere
            // to write. 20 rows is more than any test inserts.
            val uri = Uri.withAppendedPath(MediaStore.Images.Media.getContentUri("external_primary"), row.toString())
            // Each open of row n gets a new in-memory stream, recorded under n in media.written.
            shadowOf(context.contentResolver).registerOutputStreamSupplier(uri, Supplier { media.output(row) })
        }
        // Only ids 1 to 3 exist in the library. Every other id in these tests is skipped as not
        // found.
        for (id in 1L..3L) addLibraryPhoto(context, database, id, Uri.parse("content://sysatra.test.photos/$id"))
        router = SocialPlatformDeliverRouter(
            PendingAlbumDeliverService(
                context,
                ShareImageExporter(context, database, PhotoLibraryPermissionManager(context)),
                SocialPendingAlbumStore(context),
                SocialDeliverPasteboard(context),
            ),
        )
    }

    @After
    fun tearDown() = database.close()

    /**
     * Reads the first clip item. The !! throws if nothing was copied, which fails the test.
     */
    private fun clipboardText(): String =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun aXiaohongshuPostIsCopiedInOrderIntoThePendingAlbum() = runBlocking {
        // The blank ref is dropped without being reported as skipped, and the other three keep
        // their order: 3, 1, 2.
        val outcome = router.deliver(SocialPlatform.XIAOHONGSHU, listOf("3", "", "1", "2"), caption)

        assertEquals(SocialDeliverOutcome.Mechanism.PENDING_SYSTEM_ALBUM, outcome.mechanism)
        assertEquals(3, outcome.deliveredAssetLocalIds.size)
        assertTrue(outcome.skippedSourceLocalIds.isEmpty())
        assertEquals(SocialPendingAlbumSpec.mediaStoreRelativePath, outcome.pendingAlbumRelativePath)
        // The file names carry the chosen order, and every copy is published (no longer pending).
        assertEquals(listOf("01_IMG_3.jpg", "02_IMG_1.jpg", "03_IMG_2.jpg"), media.rows.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // Rows are inserted pending and later updated. FakeMediaStore.update merges the new
        // values, so a row reads IS_PENDING 0 only if that update reached it.
        assertTrue(media.rows.all { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 })
        // Every stream that was opened received bytes.
        assertTrue(media.written.values.all { it.size() > 0 })
        // Xiaohongshu gets the body alone on the clipboard.
        assertTrue(outcome.captionCopied)
        assertEquals("周末去看海", clipboardText())
    }

    @Test
    fun momentsTakeNinePhotosAndReportTheRestAsSkipped() = runBlocking {
        val ids = (1..12).map { it.toString() }

        // With a cap of 9, ids 1 to 9 are in range and 10 to 12 are over it. Of ids 1 to 9, only 1
        // to 3 are in the library.
        val outcome = router.deliver(SocialPlatform.WECHAT_MOMENTS, ids, caption)

        assertEquals(3, outcome.deliveredAssetLocalIds.size)
        // Photos 4 to 9 are not in the library; 10 to 12 are over the cap and come last.
        assertEquals((4..12).map { it.toString() }, outcome.skippedSourceLocalIds)
    }

    @Test
    fun douyinGetsTheHashtagsOnTheClipboardToo() = runBlocking {
        router.deliver(SocialPlatform.DOUYIN, listOf("1"), caption)

        // DOUYIN's text is the trimmed body, a blank line, then the trimmed hashtags joined by
        // single spaces.
        assertEquals("周末去看海\n\n#海边 #周末", clipboardText())
    }

    @Test
    fun aSelectionWithoutPhotosIsRefused() = runBlocking {
        // An empty list and a list of blanks must both throw NoDeliverableAssets.
        for (ids in listOf(emptyList(), listOf(" ", ""))) {
            try {
                router.deliver(SocialPlatform.XIAOHONGSHU, ids, caption)
                // Reached only if deliver returned, which counts as a failure.
                fail("delivered $ids")
            } catch (expected: SocialDeliverError.NoDeliverableAssets) {
            }
        }
        // A refused selection inserts nothing into the media store.
        assertTrue(media.rows.isEmpty())
    }

    @Test
    fun eachPlatformHasItsImageCap() {
        val ids = (1..20).map { it.toString() }
        // Twenty ids exceed every cap, so each platform's deliverable size equals its cap. Because
        // the map is built over all entries, a new platform fails this assertion until it is added
        // below.
        val caps = SocialPlatform.entries.associateWith { SocialDeliverImageCap.cap(it, ids).deliverable.size }

        assertEquals(
            mapOf(
                SocialPlatform.WECHAT_MOMENTS to 9,
                SocialPlatform.XIAOHONGSHU to 18,
                SocialPlatform.DOUYIN to 12,
                SocialPlatform.DIANPING to 9,
                SocialPlatform.INSTAGRAM to 10,
            ),
            caps,
        )
    }

    @Test
    fun targetAppsOpenByPackageOrXiaohongshuByItsLink() {
        // Nothing installed: no app opens, and Dianping never counts as installed.
        assertFalse(SocialTargetAppLauncher.open(context, SocialPlatform.WECHAT_MOMENTS))
        // XIAOHONGSHU fails too while nothing handles its launcher entry or its link.
        assertFalse(SocialTargetAppLauncher.open(context, SocialPlatform.XIAOHONGSHU))
        assertFalse(SocialTargetAppLauncher.isInstalled(context, SocialPlatform.DIANPING))

        // A launcher activity for this package makes WECHAT_MOMENTS openable.
        installActivity("com.tencent.mm", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(SocialTargetAppLauncher.open(context, SocialPlatform.WECHAT_MOMENTS))
        // nextStartedActivity takes the intent that open started, so its package can be checked.
        assertEquals("com.tencent.mm", shadowOf(context as Application).nextStartedActivity.component?.packageName)

        // Xiaohongshu without a launcher entry still opens when something handles its link.
        installActivity(
            "com.xingin.xhs",
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("xhsdiscover")
            },
        )
        assertTrue(SocialTargetAppLauncher.open(context, SocialPlatform.XIAOHONGSHU))
        // The started intent carries the link with the xhsdiscover scheme and nothing after it.
        assertEquals(Uri.parse("xhsdiscover://"), shadowOf(context as Application).nextStartedActivity.data)
    }

    /**
     * Adds the component to the shadow package manager, then attaches the filter, so intent
     * resolution finds the activity.
     */
    private fun installActivity(packageName: String, filter: IntentFilter) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(component, filter)
    }

    /** The media store as far as the pending album uses it: rows with values, and their bytes. */
    class FakeMediaStore : ContentProvider() {
        /**
         * Row n of the store is rows[n - 1], matching the number in the uri returned by insert.
         */
        val rows = mutableListOf<ContentValues>()
        /**
         * Streams keyed by row number. A later open of the same row replaces the earlier entry.
         */
        val written = mutableMapOf<Int, ByteArrayOutputStream>()

        fun output(row: Int): ByteArrayOutputStream = ByteArrayOutputStream().also { written[row] = it }

        override fun onCreate() = true

        /**
         * Keeps a copy of the values and returns the collection uri with the new row's 1-based
         * number appended.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows += ContentValues(values)
            return Uri.withAppendedPath(uri, rows.size.toString())
        }

        /**
         * Finds the row from the uri's last path segment. It returns 0 for a non-numeric segment
         * or a row that does not exist, and otherwise merges the values into the row and returns
         * 1.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
            val index = uri.lastPathSegment?.toIntOrNull() ?: return 0
            rows.getOrNull(index - 1)?.putAll(values) ?: return 0
            return 1
        }

        /**
         * Always an empty cursor, with the requested columns or just _ID when none are given.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns._ID))

        /**
         * Nothing is deleted, and the row count is always 0.
         */
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

        override fun getType(uri: Uri): String = "image/jpeg"
    }
}
