/*
 * Keeps the current snapshot in a StateFlow, applies events through the reducer, and tracks when
 * activity began so that shouldDisplay can hide short bursts of work.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class TransferAmbientStatus @Inject constructor() {

  private val reducer = TransferAmbientStatusReducer()
  private val _snapshot = MutableStateFlow(TransferAmbientSnapshot.Empty)
  val snapshot: StateFlow<TransferAmbientSnapshot> = _snapshot.asStateFlow()

  /**
   * Set only on the inactive-to-active edge and cleared whenever work stops.
   */
  private var activeSinceMillis: Long? = null

  fun apply(event: TransferAmbientEvent, nowMillis: Long = System.currentTimeMillis()) {
    val before = _snapshot.value
    val after = reducer.reduce(before, event, nowMillis)
    val wasActive = before.isActive
    if (after != before) _snapshot.value = after
    when {
      after.isActive && !wasActive -> activeSinceMillis = nowMillis
      !after.isActive -> activeSinceMillis = null
    }
  }

  fun shouldDisplay(nowMillis: Long = System.currentTimeMillis()): Boolean {
    val s = _snapshot.value
    if (s.hasFailure || s.pausedReason != null) return true
    val last = s.lastCompletedAtMillis
    // Keep showing for 2.5 s after completion; for example, a completion at 10000 stays visible
    // until 12499.
    if (last != null && nowMillis - last < 2500L) return true
    if (!s.isActive) return false
    if (s.pending >= 3) return true
    val since = activeSinceMillis ?: return false
    // A small queue appears only after 2 s of activity; for example, if active since 5000, it is
    // hidden at 6999 and shown at 7000.
    return nowMillis - since >= 2000L
  }
}
