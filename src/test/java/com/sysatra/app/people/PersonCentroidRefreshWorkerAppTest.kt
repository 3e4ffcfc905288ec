/*
 * Runs a worker the way WorkManager would, then checks that the people-centroid refresh caches
 * only shared people and keeps its cache when a fetch fails. runAppWorker builds WorkerParameters
 * by hand with a random id, the given input, a single-thread executor and the application's
 * configured worker factory, so a Hilt worker receives its real dependencies. It calls doWork on
 * Dispatchers.Default while the test thread keeps idling Robolectric's main looper until the work
 * finishes. The test signs in a fresh SMS account, creates one shared and one private person, runs
 * the worker, reads the cached JSON string from the centroid DataStore, then signs out and runs it
 * again.
 */
package com.sysatra.app.people

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sysatra.app.SysaTraApplication
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.people.centroidDataStore
import dagger.hilt.android.EntryPointAccessors
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Builds [workerClass] as WorkManager does, through the application's HiltWorkerFactory, and runs it
 * once.
 */
fun runAppWorker(workerClass: Class<out CoroutineWorker>, input: Data = Data.EMPTY): ListenableWorker.Result {
    val app = ApplicationProvider.getApplicationContext<SysaTraApplication>()
    val executor = Executors.newSingleThreadExecutor()
    // A future already completed with null; both updater lambdas return it, so progress or
    // foreground updates from the worker finish at once.
    val done = SettableFuture.create<Void>().apply { set(null) }
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default,
        WorkManagerTaskExecutor(executor), app.workManagerConfiguration.workerFactory,
        { _, _, _ -> done }, { _, _, _ -> done },
    )
    // A null or differently typed worker from the factory ends in an exception at this cast.
    val worker = app.workManagerConfiguration.workerFactory.createWorker(app, workerClass.name, params) as CoroutineWorker
    return try {
        // As under WorkManager, the work runs off the main thread, whose looper keeps turning.
        val work = CoroutineScope(Dispatchers.Default).async { worker.doWork() }
        while (!work.isCompleted) {
            // Anything the worker posts to the main thread runs only when this idles the
            // Robolectric main looper, so without it such work would wait forever.
            shadowOf(Looper.getMainLooper()).idle()
            // A short sleep between idles keeps the polling loop from spinning at full speed.
            Thread.sleep(5)
        }
        // The work is already complete here; await returns its result or rethrows the worker's
        // exception.
        runBlocking { work.await() }
    } finally {
        // Shut down even when the worker throws, so no executor thread outlives the call.
        executor.shutdown()
    }
}

/** The people-centroid refresh worker, through the app's HiltWorkerFactory against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PersonCentroidRefreshWorkerAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Four bytes per float in little-endian order: centroidB64(0.5f, -0.25f) encodes eight bytes.
     */
    private fun centroidB64(vararg values: Float): String {
        val buffer = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { buffer.putFloat(it) }
        return Base64.getEncoder().encodeToString(buffer.array())
    }

    /**
     * A missing key yields an empty string instead of null, so the assertions can still run on it.
     */
    private fun cachedJson(): String =
        runBlocking { context.centroidDataStore.data.first()[stringPreferencesKey("entries_json")].orEmpty() }

    @Test
    fun sharedPeopleCentroidsAreCachedAndAFailedFetchIsRetriedWithoutLosingThem() {
        val backend = StandInBackend(context)
        val app = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).repository()
        // Both people are created on the server after sign-in, with the same model name and
        // different centroids and sharing flags.
        val (shared, private) = runBlocking {
            backend.signInWithSms(StandInBackend.freshPhoneDigits())
            app.createPerson("外婆", shared = true, centroidB64 = centroidB64(0.5f, -0.25f), centroidModel = "mobilefacenet_v1") to
                app.createPerson("同事", shared = false, centroidB64 = centroidB64(1f, 0f), centroidModel = "mobilefacenet_v1")
        }

        assertEquals(ListenableWorker.Result.success(), runAppWorker(PersonCentroidRefreshWorker::class.java))
        val cached = cachedJson()
        // The JSON itself is the failure message; the shared person's id and both centroid values
        // must appear in it as text.
        assertTrue(cached, shared.id in cached && "0.5" in cached && "-0.25" in cached)
        // The private person's id must not be cached at all.
        assertFalse(cached, private.id in cached)

        // Signed out the fetch fails: the worker still succeeds and the cache keeps what it had.
        runBlocking { AuthTokenStore(context).clearSession() }
        assertEquals(ListenableWorker.Result.success(), runAppWorker(PersonCentroidRefreshWorker::class.java))
        // Equal strings show the failed run neither cleared nor rewrote the cache.
        assertEquals(cached, cachedJson())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs before the app graph exists, so the repository and worker reach the server that
            // StandInBackend.serverForApp() sets up.
            StandInBackend.serverForApp()
        }
    }
}
