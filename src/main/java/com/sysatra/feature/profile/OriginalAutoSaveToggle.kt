/*
 * Adapts the view model's original auto-save setter into a Boolean callback.
 */
package com.sysatra.feature.profile

internal fun originalAutoSaveToggle(viewModel: ProfileViewModel): (Boolean) -> Unit =
    viewModel::setOriginalAutoSaveEnabled
