package com.sysatra.feature.shared

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.widget.SysaTraFeedWidgetConfigureActivity
import org.robolectric.Robolectric

/**
 * A view model as the app's Hilt graph builds it, held by the app's widget-configure activity (an
 * @AndroidEntryPoint activity that, unlike MainActivity, starts no session), so that it can be
 * used after a sign-in. [arguments] reach the view model's SavedStateHandle, as navigation arguments do.
 */
fun <T : ViewModel> appViewModel(type: Class<T>, vararg arguments: Pair<String, String>): T {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val intent = Intent(context, SysaTraFeedWidgetConfigureActivity::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
    arguments.forEach { (key, value) -> intent.putExtra(key, value) }
    val activity = Robolectric.buildActivity(SysaTraFeedWidgetConfigureActivity::class.java, intent).setup().get()
    return ViewModelProvider(activity)[type]
}
