package com.sysatra.feature.albums

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AlbumsViewModel.resumeLibraryScan]. */
internal class ResumeLibraryScan(receiver: AlbumsViewModel) : Function0<Unit>,
    FunctionReferenceImpl(
        0,
        receiver,
        AlbumsViewModel::class.java,
        "resumeLibraryScan",
        "resumeLibraryScan()V",
        0,
    ) {
    /**
     * The cast holds because the stored receiver is always the AlbumsViewModel given to the
     * constructor.
     */
    override fun invoke() {
        (receiver as AlbumsViewModel).resumeLibraryScan()
    }
}
