/*
 * Drives the photo-access gate composable through the not-determined, denied and granted states
 * using a real PhotoLibraryPermissionManager on a Robolectric activity. The status lives in a
 * Compose mutable state, so reassigning it after a permission change recomposes the gate. The
 * request callback only counts clicks. The settings callback goes to the manager, so the intent it
 * starts can be read back from the shadow activity. Grants and the rationale flag are set on
 * Robolectric shadows, and currentStatus is read again after each change.
 */
package com.sysatra.feature.common

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sysatra.core.model.PhotoLibraryAuthStatus
import com.sysatra.feature.auth.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The photo-access gate: what it asks for at each permission state and where its button leads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryAccessScreenTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule launches its
     * activity.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun firstAsksForAccessThenSendsARefusingUserToSettings() {
        val activity = compose.activity
        val manager = PhotoLibraryPermissionManager(activity)
        // The manager is read only once here; the screen sees a new state only when the test
        // reassigns status.value, as it does after the rationale flag is set.
        val status = mutableStateOf(manager.currentStatus())
        var requests = 0
        compose.setContent {
            LibraryAccessRequiredScreen(
                status = status.value,
                context = LibraryAccessContext.SecondaryTab,
                onRequestPermission = { requests++ },
                onOpenSettings = manager::openAppSettings,
            )
        }

        // With no permission granted and no rationale flag, the manager reports NotDetermined.
        assertEquals(PhotoLibraryAuthStatus.NotDetermined, status.value)
        compose.onNodeWithText(activity.getString(R.string.library_access_photo_location)).assertExists()
        compose.onNodeWithText("照片、相册、人物都需要相册权限才能工作。").assertExists()
        compose.onNodeWithText("允许访问照片").performClick()
        assertEquals(1, requests)

        // Once refused, the system offers a rationale: the gate now opens the app's settings page.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true)
        // The same manager now reports Denied, and the assignment recomposes the gate with that
        // state.
        status.value = manager.currentStatus()
        assertEquals(PhotoLibraryAuthStatus.Denied, status.value)
        compose.onNodeWithText("需要相册权限").assertExists()
        // The location hint shown in the first state is gone in the denied state.
        compose.onNodeWithText(activity.getString(R.string.library_access_photo_location)).assertDoesNotExist()
        compose.onNodeWithText("打开设置").performClick()
        // nextStartedActivity pops the intent that the settings click started.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The intent targets this app's own details page through a package: URI.
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertEquals(1, requests)

        // Selected photos only count as limited access; the full grant wins over it.
        val app = shadowOf(activity.application)
        app.grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        assertEquals(PhotoLibraryAuthStatus.Limited, manager.currentStatus())
        assertEquals(true, manager.isLimitedSelectionOnly())
        // The grant that lifts the status to Authorized here is READ_MEDIA_VIDEO, added on top of
        // the user-selected one; READ_MEDIA_IMAGES is still not granted at this point.
        app.grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        assertEquals(PhotoLibraryAuthStatus.Authorized, manager.currentStatus())
        assertEquals(false, manager.isLimitedSelectionOnly())
    }
}
