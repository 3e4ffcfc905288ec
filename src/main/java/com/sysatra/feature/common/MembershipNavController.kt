/*
 * A singleton that sends membership-screen open requests both as a one-shot event and as a sticky
 * pending value. openMembership stores the focus first and then emits it. A running collector
 * reacts to events, while a screen that starts later reads consumePendingFocus, which resets the
 * value to None so it is handled once.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class MembershipNavController @Inject constructor() : MembershipNavigator {
    /**
     * extraBufferCapacity of 1 lets tryEmit return without suspending, but with no collector the
     * event is dropped, so pendingFocus still carries it.
     */
    private val _events = MutableSharedFlow<MembershipEntryFocus>(extraBufferCapacity = 1)
    val events: SharedFlow<MembershipEntryFocus> = _events.asSharedFlow()

    @Volatile
    var pendingFocus: MembershipEntryFocus = MembershipEntryFocus.None
        private set

    override fun openMembership(focus: MembershipEntryFocus) {
        pendingFocus = focus
        _events.tryEmit(focus)
    }

    fun consumePendingFocus(): MembershipEntryFocus {
        val value = pendingFocus
        pendingFocus = MembershipEntryFocus.None
        return value
    }
}
