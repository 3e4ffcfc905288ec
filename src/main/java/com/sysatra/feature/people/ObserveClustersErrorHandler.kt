/*
 * Logs a cluster observation failure and emits an empty list, so collectors get a value instead of
 * the error.
 */
package com.sysatra.feature.people

import android.util.Log

import com.sysatra.core.database.PersonClusterEntity

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<List<PersonClusterEntity>>.onObserveClustersError(
    error: Throwable,
) {
    Log.e("PeopleRepository", "observeVisible failed", error)
    emit(emptyList())
}
