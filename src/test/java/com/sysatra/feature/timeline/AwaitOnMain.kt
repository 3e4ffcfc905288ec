package com.sysatra.feature.timeline

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Subscribes to [flow] on the main looper (as a screen does), idles the looper until [pick] gives a
 * value, and returns it; fails after about 15 s with the last value seen.
 */
fun <S, T> awaitOnMain(flow: StateFlow<S>, what: String, pick: (S) -> T?): T {
    var latest = flow.value
    val job = CoroutineScope(Dispatchers.Main.immediate).launch { flow.collect { latest = it } }
    try {
        repeat(300) {
            pick(latest)?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        fail("no $what; last value: $latest")
        throw AssertionError()
    } finally {
        job.cancel()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
