package com.sysatra.feature.auth

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Registers ComponentActivity, which the app's manifest does not declare, so that the Compose test
 * rule (ordered after this one) can launch it to host the screen under test.
 */
class ComposeHostActivityRule : ExternalResource() {
    override fun before() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val info = ActivityInfo().apply {
            name = ComponentActivity::class.java.name
            packageName = application.packageName
        }
        shadowOf(application.packageManager).addOrUpdateActivity(info)
    }
}
