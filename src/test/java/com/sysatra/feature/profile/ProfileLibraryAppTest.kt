/*
 * Exercises the on-device Profile pages while signed out. Each test seeds the app's database, the
 * media store or the preference stores, drives the matching Hilt view models and waits on their
 * flows for the result. The hidden-photos test launches MainActivity and fakes biometric hardware,
 * so the gate can be seen both skipped and locked; the other tests need no activity. Database
 * handles opened here are closed after seeding or checking. Stores whose state outlives a test are
 * reset at the start or the end of that test.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.albums.signedOut
import com.sysatra.feature.shared.appViewModel
import org.junit.Before
import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.feature.albums.AlbumRecommendationStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.feature.timeline.awaitOnMain
import java.time.LocalDate
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The on-device Profile pages (hidden photos, message center, library scan settings and unnamed
 * places, album cloud sync, AI suggestions) through the app's own Hilt view models, stores and
 * database, signed out.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileLibraryAppTest {
    @Before
    fun startSignedOut() = signedOut()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun hiddenPhotosSitBehindTheBiometricSettingAndAreUnhidden() {
        val day = LocalDate.of(2024, 5, 1)
        // Two images, of which only 21 is hidden in the database, so only 21 should appear on the
        // hidden page.
        FakeMediaStore.install(FakeMediaStore.image(21, day, "IMG_21.jpg"), FakeMediaStore.image(22, day, "IMG_22.jpg"))
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll(
                    listOf(
                        LocalAssetEntity(mediaId = 21, uri = "content://media/external/images/media/21", dateTakenMillis = 1, userHiddenAtMillis = 5),
                        LocalAssetEntity(mediaId = 22, uri = "content://media/external/images/media/22", dateTakenMillis = 1),
                    ),
                )
            }
            close()
        }
        // The device can authenticate, so the gate does not skip itself.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            // The authenticator type combines strong biometrics and device credential with a
            // bitwise or.
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }

        ActivityScenario.launch(MainActivity::class.java).use { app ->
            val profile = appViewModel(ProfileViewModel::class.java)
            val gate = appViewModel(HiddenPhotosGateViewModel::class.java)
            val hidden = appViewModel(HiddenPhotosViewModel::class.java)

            // With the setting off, the gate initialised from the application context skips itself
            // and is unlocked at once.
            profile.setRequireBiometricForHidden(false)
            awaitOnMain(profile.uiState, "off") { it.takeIf { s -> !s.requireBiometricForHidden } }
            gate.initialize(context)
            awaitOnMain(gate.uiState, "open gate") { it.takeIf { s -> s.skipGate && s.isUnlocked } }
            profile.setRequireBiometricForHidden(true)
            awaitOnMain(profile.uiState, "on") { it.takeIf { s -> s.requireBiometricForHidden } }
            // Locked, the gate asks the system for a biometric prompt over the app's activity.
            app.onActivity { gate.initialize(it) }
            // Authenticating, with no error and still locked: the prompt is open but unanswered,
            // so nothing unlocks.
            awaitOnMain(gate.uiState, "locked gate") { it.takeIf { s -> s.requireBiometric && !s.skipGate && s.isAuthenticating } }
            assertEquals(null, gate.uiState.value.authError)
            assertFalse(gate.uiState.value.isUnlocked)

            // The hidden list is read straight from its view model, whatever state the gate is in.
            val shown = awaitOnMain(hidden.photosState, "hidden photo") { it.viewerPhotos.takeIf { list -> list.isNotEmpty() } }
            assertEquals(listOf(21L), shown.map { it.id })
            hidden.openPhoto(21)
            // The photo is opened first, so the null viewerPhotoId checked below shows that
            // unhiding also closes the viewer.
            hidden.unhidePhoto(21, shown)
            awaitOnMain(hidden.screenState, "toast") { it.toast }
            assertEquals(HiddenPhotosToast.RestoredToPhotos, hidden.screenState.value.toast)
            assertEquals(null, hidden.viewerPhotoId.value)
            awaitOnMain(hidden.photosState, "none hidden") { it.takeIf { s -> s.viewerPhotos.isEmpty() } }
            DatabaseModule.provideDatabase(context).apply {
                // Checked through a new database handle: the row is still there, but its hidden
                // time is cleared.
                assertEquals(null, runBlocking { localAssetDao().getById(21) }!!.userHiddenAtMillis)
                close()
            }
        }
    }

    @Test
    fun theMessageCenterMarksMessagesReadAndTheProfileCountFollows() {
        val store = InAppMessageStore(context)
        runBlocking {
            // Marking all read first means that only the two messages appended next are unread.
            store.markAllRead()
            store.appendFamilyJoinApproved("Lins")
            store.appendOrderDelivered("Trip")
        }
        val center = appViewModel(NotificationsCenterViewModel::class.java)
        val profile = appViewModel(ProfileViewModel::class.java)
        val state = awaitOnMain(center.uiState, "two unread") { it.takeIf { s -> s.unreadCount == 2 } }

        // Marks the first unread message; the Profile view model's unread count must then follow
        // from the same store.
        center.markRead(state.messages.first { !it.isRead }.id)
        awaitOnMain(center.uiState, "one unread") { it.takeIf { s -> s.unreadCount == 1 } }
        awaitOnMain(profile.uiState, "profile count") { it.takeIf { s -> s.notificationUnreadCount == 1 } }
        center.markAllRead()
        // The message count is unchanged, so marking everything read removes no message.
        awaitOnMain(center.uiState, "all read") { it.takeIf { s -> s.unreadCount == 0 && s.messages.size == state.messages.size } }
    }

    @Test
    fun libraryScanSettingsKeepAReminderGoalsAndListUnnamedPlaces() {
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll(
                    listOf(
                        LocalAssetEntity(mediaId = 31, uri = "content://media/external/images/media/31", dateTakenMillis = 100, latitude = 30.5, longitude = 120.25),
                        LocalAssetEntity(mediaId = 32, uri = "content://media/external/images/media/32", dateTakenMillis = 200, latitude = 30.503, longitude = 120.254),
                        LocalAssetEntity(mediaId = 33, uri = "content://media/external/images/media/33", dateTakenMillis = 300, latitude = 39.75, longitude = 116.5),
                    ),
                )
                // Geocoding gave up on the first place; the second one is still being tried.
                geocodingCacheDao().upsert(GeocodingCacheEntity("3050:12025", null, null, geocodingState = "failed", geocodingAttempts = 5))
                geocodingCacheDao().upsert(GeocodingCacheEntity("3975:11650", null, null, geocodingState = "failed", geocodingAttempts = 1))
            }
            close()
        }
        val vm = appViewModel(LibraryScanSettingsViewModel::class.java)
        // Three days ahead: 3 × 86,400,000 ms added to the current time.
        val at = Date(System.currentTimeMillis() + 3 * 86_400_000L)

        // Without notification permission nothing is scheduled.
        vm.requestReminder(at, repeatsForWeek = true, notificationsEnabled = false)
        // Read straight after the call, so the denial is set synchronously, before any scheduling.
        assertTrue(vm.reminderPermissionDenied.value)
        vm.requestReminder(at, repeatsForWeek = true, notificationsEnabled = true)
        // Waits for a snapshot that has a date; a null snapshot, or one without a date, means
        // nothing is scheduled yet.
        val reminder = awaitOnMain(vm.reminderSnapshot, "reminder") { it?.takeIf { s -> s.requestedDate != null } }
        assertEquals(at, reminder.requestedDate)
        assertTrue(reminder.repeatsForWeek)
        // The later granted request resets the denied flag.
        assertFalse(vm.reminderPermissionDenied.value)
        vm.clearReminder()
        // After clearing, a snapshot still exists but its requested date is null.
        awaitOnMain(vm.reminderSnapshot, "cleared") { it?.takeIf { s -> s.requestedDate == null } }

        // Analysis goals: the first choice leads, the other follows on request, and the lead
        // passes on when it is switched off.
        vm.selectPriority(LibraryAnalysisGoal.People)
        // Choosing People first enables people analysis, records that a choice was made and makes
        // People primary, with followUpDecision false.
        assertEquals(
            LibraryAnalysisPreferences.Snapshot(peopleEnabled = true, hasChosenFeatures = true, primaryGoal = LibraryAnalysisGoal.People, followUpDecision = false),
            vm.analysisPrefs.value,
        )
        vm.decideFollowUp(true)
        // Accepting the follow-up enables the other goal, photo analysis.
        assertTrue(vm.analysisPrefs.value.photoAnalysisEnabled)
        vm.selectPriority(LibraryAnalysisGoal.Photos)
        assertEquals(LibraryAnalysisGoal.Photos, vm.analysisPrefs.value.primaryGoal)
        vm.disableFeature(LibraryAnalysisGoal.Photos)
        // Switching off Photos while it is primary hands the lead back to People and turns photo
        // analysis off.
        assertEquals(LibraryAnalysisGoal.People to false, vm.analysisPrefs.value.let { it.primaryGoal to it.photoAnalysisEnabled })

        vm.loadUnnamedPlaces()
        val ready = awaitOnMain(vm.unnamedPlaces, "places") { it as? LibraryUnnamedPlacesState.Ready }
        // Exactly one place is expected, holding 32 then 31, the newest photo by dateTakenMillis
        // first; 33 appears in no place.
        assertEquals(listOf(listOf(32L, 31L)), ready.places.map { place -> place.photos.map { it.id } })
    }

    @Test
    fun albumCloudSyncAndAiSuggestionSwitchesAreKept() {
        // Resets the kept sync preference, so the off state awaited next does not depend on an
        // earlier test.
        runBlocking { AlbumCloudSyncPreferenceStore(context).clearForTests() }
        val sync = appViewModel(AlbumCloudSyncSettingsViewModel::class.java)
        val ai = appViewModel(AiSuggestionsHubViewModel::class.java)
        val profile = appViewModel(ProfileViewModel::class.java)

        // Sync starts off; switching it on is kept and the Profile row follows.
        awaitOnMain(profile.uiState, "profile sync off") { it.takeIf { s -> !s.albumCloudSyncEnabled } }
        sync.enable()
        awaitOnMain(sync.isEnabled, "sync on") { enabled -> true.takeIf { enabled } }
        awaitOnMain(profile.uiState, "profile sync on") { it.takeIf { s -> s.albumCloudSyncEnabled } }
        // confirmDisable turns sync off, and the Profile row follows again.
        sync.confirmDisable()
        awaitOnMain(sync.isEnabled, "sync off") { enabled -> true.takeIf { !enabled } }
        awaitOnMain(profile.uiState, "profile sync off") { it.takeIf { s -> !s.albumCloudSyncEnabled } }

        // Turned off first, so the second call is seen changing the state whatever it started as.
        ai.setNotifyEnabled(false)
        awaitOnMain(ai.uiState, "ai off") { it.takeIf { s -> !s.notifyEnabled } }
        ai.setNotifyEnabled(true)
        awaitOnMain(ai.uiState, "ai on") { it.takeIf { s -> s.notifyEnabled } }
    }

    @Test
    fun theAiHubSuggestsARecentAlbumAndForgetsADismissedOne() {
        val now = System.currentTimeMillis()
        val database = DatabaseModule.provideDatabase(context)
        runBlocking {
            database.localAssetDao().upsertAll(
                (1L..12L).map { LocalAssetEntity(mediaId = 40 + it, uri = "content://media/external/images/media/${40 + it}", dateTakenMillis = now - it * 3_600_000L) },
            )
        }
        // The store is given the same database handle the test seeded.
        val store = AlbumRecommendationStore(context, database)
        // restore is called on this key before the test and again in finally, so a dismissal made
        // earlier in this process cannot hide the suggestion.
        runBlocking { store.restore("time:28d") }
        try {
            val ai = appViewModel(AiSuggestionsHubViewModel::class.java)
            ai.refresh()
            // Twelve photos in the last four weeks make one suggestion.
            val recent = awaitOnMain(ai.uiState, "suggestion") { s -> s.recommendations.singleOrNull()?.takeIf { !s.isLoading } }
            assertEquals(12, recent.matchingMediaIds.size)
            // Dismissing removes the suggestion from the hub's list and records its stableKey
            // among the store's dismissed keys.
            ai.dismissRecommendation(recent, dismissProfile = false)
            awaitOnMain(ai.uiState, "dismissed") { s -> s.takeIf { it.recommendations.isEmpty() && !it.isLoading } }
            assertTrue(recent.stableKey in runBlocking { store.dismissedKeys() })
        } finally {
            // The dismissals are kept for the whole process.
            runBlocking { store.restore("time:28d") }
            // Closed last, once the store is done with the handle.
            database.close()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once for the class, before any test.
            StandInBackend.serverForApp()
        }
    }
}
