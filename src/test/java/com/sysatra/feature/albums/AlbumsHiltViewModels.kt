package com.sysatra.feature.albums

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's Hilt view models, built by the app's own Hilt graph as HiltViewModelFactory builds them,
 * without starting MainActivity (whose session start-up cannot run signed in here). [clear] ends
 * their viewModelScope as leaving the screen does, and lets the main looper finish what that posts.
 */
class AlbumsHiltViewModels(context: Context, private val args: Map<String, Any?> = emptyMap()) {
    private val store = ViewModelStore()
    private val viewModelBuilder = run {
        val singleton = (context.applicationContext as GeneratedComponentManager<*>).generatedComponent()
        val retained = (entryPoint(singleton, "ActivityRetainedComponentManager\$ActivityRetainedComponentBuilderEntryPoint", "retainedComponentBuilder") as ActivityRetainedComponentBuilder)
            .savedStateHandleHolder(SavedStateHandleHolder(MutableCreationExtras()))
            .build()
        val activity = (retained as ActivityComponentManager.ActivityComponentBuilderEntryPoint)
            .activityComponentBuilder()
            .activity(Activity())
            .build()
        entryPoint(activity, "lifecycle.HiltViewModelFactory\$ActivityCreatorEntryPoint", "getViewModelComponentBuilder") as ViewModelComponentBuilder
    }

    /** Hilt's own entry points for these steps are package-private. */
    private fun entryPoint(component: Any, name: String, method: String): Any {
        val prefix = if (name.startsWith("lifecycle.")) "dagger.hilt.android.internal." else "dagger.hilt.android.internal.managers."
        return Class.forName(prefix + name).getMethod(method).apply { isAccessible = true }.invoke(component)!!
    }

    private val factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val component = viewModelBuilder
                .savedStateHandle(SavedStateHandle(args))
                .viewModelLifecycle(RetainedLifecycleImpl())
                .build()
            val map = (component as HiltViewModelFactory.ViewModelFactoriesEntryPoint).hiltViewModelMap
            @Suppress("UNCHECKED_CAST")
            return map.getValue(modelClass).get() as T
        }
    }

    operator fun <T : ViewModel> get(modelClass: Class<T>): T = ViewModelProvider(store, factory)[modelClass]

    fun clear() {
        store.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Drops the session, whose store is process-wide: before a test starts MainActivity, and after one that signed in. */
fun signedOut(): Unit = runBlocking { AuthTokenStore(ApplicationProvider.getApplicationContext()).clearSession() }

/** A new account signed in through the stand-in server (the app's graph shares the session), on an online device. */
fun signInFreshAccountOnline(context: Context, backend: StandInBackend) {
    runBlocking {
        AuthTokenStore(context).clearSession()
        backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
    }
    deviceOnline(context)
}

/** Gives the device's default network internet, as the app's NetworkMonitor reads "online". */
fun deviceOnline(context: Context) {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // Monitors the app built at start-up hear of it as from the system.
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
}
