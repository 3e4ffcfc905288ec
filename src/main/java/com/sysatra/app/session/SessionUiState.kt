/*
 * Holds session screen state as one immutable value: the launch route, which starts at
 * RestoringSession, plus loading, error, family and account-deletion fields.
 */
package com.sysatra.app.session

import com.sysatra.core.model.AppLaunchRoute
import com.sysatra.core.model.FamilySummary

data class SessionUiState(
    val route: AppLaunchRoute = AppLaunchRoute.RestoringSession,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val family: FamilySummary? = null,
    val deletionPurgeAfter: String? = null,
    val accountDeletionRevokeFailed: Boolean = false,
)
