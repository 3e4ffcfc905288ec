package com.sysatra.feature.shared

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.albums.AlbumsHiltViewModels

/**
 * A view model as the app's Hilt graph builds it (see [AlbumsHiltViewModels]), where no MainActivity
 * lives, so that it can be used after a sign-in. [arguments] reach the view model's SavedStateHandle,
 * as navigation arguments do.
 */
fun <T : ViewModel> appViewModel(type: Class<T>, vararg arguments: Pair<String, String>): T =
    AlbumsHiltViewModels(ApplicationProvider.getApplicationContext<Context>(), arguments.toMap())[type]
