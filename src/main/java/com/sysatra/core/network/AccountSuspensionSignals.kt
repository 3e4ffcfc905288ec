/*
 * Holds a process-wide suspended flag in a StateFlow: mark sets it to true, clear resets it, and
 * isActive reads the current value without collecting.
 */
package com.sysatra.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * "账号被停用"状态的进程内信号，以 StateFlow 形式供订阅。
 */
object AccountSuspensionSignals {
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    val isActive: Boolean get() = _active.value

    fun mark() { _active.value = true }

    fun clear() { _active.value = false }
}
