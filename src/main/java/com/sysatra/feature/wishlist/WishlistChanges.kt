package com.sysatra.feature.wishlist

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Cross-screen wishlist change bus.
 */
@Singleton
class WishlistChanges @Inject constructor() {
    /**
     * One slot with DROP_OLDEST means tryEmit always succeeds and a burst of posts collapses into
     * one pending reload.
     */
    private val _mine = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Default overflow is SUSPEND, so tryEmit returns false once 16 changes wait on a slow
     * subscriber.
     */
    private val _follow = MutableSharedFlow<WishlistFollowChange>(extraBufferCapacity = 16)

    /** One slot with DROP_OLDEST, like [_mine]: only the latest pending edit is kept. */
    private val _changed = MutableSharedFlow<WishlistEdit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val _becameVisible = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** A signal without payload telling subscribers to reload. */
    val mine: SharedFlow<Unit> = _mine.asSharedFlow()

    /** Follow changes in the order they were posted. */
    val follow: SharedFlow<WishlistFollowChange> = _follow.asSharedFlow()

    /** Wishlist edits that re-sort the shown shelf. */
    val changed: SharedFlow<WishlistEdit> = _changed.asSharedFlow()

    /** The wishlist home came back on screen. */
    val becameVisible: SharedFlow<Unit> = _becameVisible.asSharedFlow()

    fun postChanged(edit: WishlistEdit) {
        _changed.tryEmit(edit)
    }

    fun postBecameVisible() {
        _becameVisible.tryEmit(Unit)
    }

    /** Coalesces pending signals; only the latest one is kept. */
    fun postMine() {
        _mine.tryEmit(Unit)
    }

    /** Publishes a follow change without suspending. */
    fun postFollow(change: WishlistFollowChange) {
        // The tryEmit result is ignored, so a change refused by a full buffer is lost.
        _follow.tryEmit(change)
    }
}

/** A wishlist edit; [shouldRefreshServerRollups] asks readers to bypass cached server rollups. */
data class WishlistEdit(val shouldRefreshServerRollups: Boolean = false)
