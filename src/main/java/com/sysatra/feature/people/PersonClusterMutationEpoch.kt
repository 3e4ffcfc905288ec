package com.sysatra.feature.people

import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

/** Generation counter: [bump] advances it and [current] reads it. */
@Singleton
class PersonClusterMutationEpoch @Inject constructor() {
    /**
     * Atomic, so concurrent bumps are never lost; starts at zero.
     */
    private val generation = AtomicLong(0L)

    fun bump() {
        generation.incrementAndGet()
    }

    fun current(): Long = generation.get()
}
