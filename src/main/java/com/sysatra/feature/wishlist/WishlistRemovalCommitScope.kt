/*
 * Runs each block in a scope backed by a SupervisorJob, so one failing removal commit does not
 * cancel the others. By default, blocks start on the main thread without a dispatch when already
 * there.
 */
package com.sysatra.feature.wishlist

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Supervised scope that runs removal commits independently of their caller. */
class WishlistRemovalCommitScope(
  dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
  private val scope = CoroutineScope(SupervisorJob() + dispatcher)

  fun launch(block: suspend () -> Unit): Job = scope.launch { block() }
}
