/*
 * Builds the people cluster state, turning any failure except cancellation into a failed,
 * not-loading state.
 */
@file:JvmName("PeopleClusterBuildKt")

package com.sysatra.feature.people

import java.util.concurrent.CancellationException

fun peopleClustersLoadErrorState(error: Throwable): PeopleClustersState =
    PeopleClustersState(
        isLoading = false,
        loadFailed = true
    )

suspend inline fun buildPeopleClustersStateSafely(
    block: suspend () -> PeopleClustersState
): PeopleClustersState = try {
    block()
} catch (error: CancellationException) {
    // Rethrown so that coroutine cancellation still propagates instead of showing as a load error.
    throw error
} catch (error: Throwable) {
    peopleClustersLoadErrorState(error)
}
