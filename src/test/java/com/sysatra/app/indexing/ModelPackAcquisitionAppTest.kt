/*
 * Drives the scan settings view model of a launched MainActivity and watches its people resource
 * phase. Enabling the people analysis against a catalog with no packs must reach Unavailable.
 * Disabling it must bring the phase back to Idle. Each test starts signed out, and the
 * StandInBackend server is started once for the class.
 */
package com.sysatra.app.indexing

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.ModelResourcePhase
import com.sysatra.feature.profile.LibraryScanSettingsViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Model packs as the scan settings ask for them: the app's ModelPackAcquisition reads the stand-in
 * server's model catalog and publishes each analysis' resource phase.
 */
@RunWith(RobolectricTestRunner::class)
class ModelPackAcquisitionAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Clears any session an earlier test left, so every test begins signed out.
     */
    @Before
    fun signedOut() = runBlocking { AuthTokenStore(context).clearSession() }

    @Test
    fun anAnalysisWhosePackTheCatalogLacksIsUnavailableAndIdleOnceTurnedOff() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var settings: LibraryScanSettingsViewModel
            // Taken from the activity's own ViewModelProvider, so it is the same instance the
            // screen holds.
            scenario.onActivity { settings = ViewModelProvider(it)[LibraryScanSettingsViewModel::class.java] }

            settings.enableFeature(LibraryAnalysisGoal.People)
            // The stand-in catalog lists no packs.
            awaitOnMain(settings.peopleResource, "people pack unavailable") { it.takeIf { p -> p == ModelResourcePhase.Unavailable } }

            // After an Unavailable result, turning the feature off must still reset the phase to
            // Idle rather than keep the last one.
            settings.disableFeature(LibraryAnalysisGoal.People)
            awaitOnMain(settings.peopleResource, "people pack idle") { it.takeIf { p -> p == ModelResourcePhase.Idle } }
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
