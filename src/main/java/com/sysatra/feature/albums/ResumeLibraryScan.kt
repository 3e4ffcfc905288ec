/*
 * Zero-argument function object that calls resumeLibraryScan on the held view model each time it
 * is invoked.
 */
package com.sysatra.feature.albums

/** Bound reference to [AlbumsViewModel.resumeLibraryScan]. */
internal class ResumeLibraryScan(private val receiver: AlbumsViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.resumeLibraryScan()
    }
}
