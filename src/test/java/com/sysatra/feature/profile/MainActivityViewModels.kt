package com.sysatra.feature.profile

import android.os.Bundle
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ActivityScenario
import com.sysatra.app.MainActivity

/**
 * A view model from MainActivity's Hilt factory, as a screen of the app gets it, with [args] as its
 * navigation arguments (they reach its SavedStateHandle).
 */
internal inline fun <reified VM : ViewModel> ActivityScenario<MainActivity>.viewModel(args: Bundle? = null): VM {
    lateinit var vm: VM
    onActivity { activity ->
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras)
        if (args != null) extras[DEFAULT_ARGS_KEY] = args
        vm = ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[VM::class.java]
    }
    return vm
}
