package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.app.R
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.feature.auth.StandInBackend
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Photos tab as a signed-in user opens it: the device's photos, read from MediaStore, in day sections. */
@RunWith(RobolectricTestRunner::class)
class PhotosTabAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun dayText(day: LocalDate) =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()).format(day)

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Before
    fun signInWithAFamily() {
        val backend = StandInBackend(context)
        runBlocking {
            OnboardingStore(context).markPrivacyCompleted()
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            backend.repository.createFamily("我们的家")
        }
    }

    private fun openPhotosTab() {
        waitForText(context.getString(R.string.tab_photos))
        compose.onAllNodesWithText(context.getString(R.string.tab_photos)).onFirst().performClick()
    }

    @Test
    fun devicePhotosShowInTheTimelineGridByDay() {
        val spring = LocalDate.of(2024, 5, 4)
        val newYearsEve = LocalDate.of(2023, 12, 31)
        FakeMediaStore.install(
            FakeMediaStore.image(1, spring, "IMG_0001.jpg"),
            FakeMediaStore.image(2, spring, "IMG_0002.jpg"),
            FakeMediaStore.image(3, newYearsEve, "IMG_0003.jpg"),
        )
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
        )

        ActivityScenario.launch(MainActivity::class.java).use {
            openPhotosTab()
            waitForText(dayText(spring))
            waitForText(dayText(newYearsEve))
        }
    }

    @Test
    fun withoutPhotoPermissionThePhotosTabAsksForIt() {
        FakeMediaStore.install(FakeMediaStore.image(1, LocalDate.of(2024, 5, 4), "IMG_0001.jpg"))

        ActivityScenario.launch(MainActivity::class.java).use {
            openPhotosTab()
            waitForText(context.getString(com.sysatra.feature.timeline.R.string.timeline_empty_needs_permission_title))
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
