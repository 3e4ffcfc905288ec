/*
 * Computes a grid snapshot from the input through AlbumDetailGridSnapshotComputer.compute.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.CoroutineScope

private fun CoroutineScope.computeOutput(input: AlbumDetailGridSnapshotComputer.Input) =
    AlbumDetailGridSnapshotComputer.compute(input)
