package com.sysatra.feature.albums

/** Bound reference to [AlbumsViewModel.resumeLibraryScan]. */
internal class ResumeLibraryScan(private val receiver: AlbumsViewModel) : Function0<Unit> {
    /**
     * The cast holds because the stored receiver is always the AlbumsViewModel given to the
     * constructor.
     */
    override fun invoke() {
        (receiver as AlbumsViewModel).resumeLibraryScan()
    }
}
