/*
 * Saves one blank and eleven padded character sketches through CharacterSketchStore, then reads
 * the history through the view model of a launched MainActivity. Each test starts signed out, and
 * the class points the app's network calls at the StandInBackend server once before any test runs.
 */
package com.sysatra.feature.socialpublish

import com.sysatra.feature.albums.signedOut
import org.junit.Before
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.memoir.data.CharacterSketchStore
import com.sysatra.feature.socialpublish.memoir.ui.CharacterSketchHistoryViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The memoir hub's character sketch versions: saved through the app's store, listed by the history view model. */
@RunWith(RobolectricTestRunner::class)
class CharacterSketchHistoryTest {
    @Before
    fun startSignedOut() = signedOut()

    @Test
    fun historyKeepsTheTenNewestTrimmedVersionsNewestFirst() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val database = DatabaseModule.provideDatabase(context)
            val store = CharacterSketchStore(database)
            runBlocking {
                // A whitespace-only sketch is refused: save returns null.
                assertNull(store.save("   "))
                // Every text has surrounding spaces and its own timestamp, from 1,000 ms to 11,000
                // ms, so the order comes from creation time and the stored text must come back
                // trimmed.
                for (i in 1..11) store.save(" sketch $i ", createdAtMillis = i * 1_000L)
            }
            database.close()
            lateinit var vm: CharacterSketchHistoryViewModel
            // The view model comes from the activity's ViewModelProvider, as the screen itself
            // would obtain it.
            scenario.onActivity { vm = ViewModelProvider(it)[CharacterSketchHistoryViewModel::class.java] }
            val versions = awaitOnMain(vm.versions, "sketch versions") { it.takeIf { list -> list.isNotEmpty() } }
            // Eleven saved and ten kept: sketch 1, the oldest at 1,000 ms, is dropped, and the
            // rest come newest first from 11 down to 2 with the padding removed.
            assertEquals((11 downTo 2).map { "sketch $it" }, versions.map { it.sketchText })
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
