/*
 * Checks that once the main tabs' resume hook runs, a change notified on the MediaStore images URI
 * leads to new library index work. The test grants media read permissions, installs FakeMediaStore
 * and opens both cold-start gates. It then lets the resume check settle over an empty library and
 * records the ids of the unique index work. Finally it adds one image and polls for an id missing
 * from that snapshot. The gates are reached through static calls, so coldStartAgain resets them
 * after each test.
 */
package com.sysatra.app.indexing

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.feature.common.TimelineColdStartFirstThumbGate
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.feature.timeline.TimelineColdStartBootGate
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's LibraryIndexScheduler as the main tabs start it on resume: it watches MediaStore, and a
 * photo that appears while the app is open gets the library index scheduled.
 */
@RunWith(RobolectricTestRunner::class)
class MediaStoreWatchAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun coldStartAgain() {
        TimelineColdStartBootGate.resetForTesting()
        TimelineColdStartFirstThumbGate.resetForTesting()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects the ids of all work under the unique name, finished or not, so a set difference
     * against an earlier snapshot finds only work enqueued after it.
     */
    private fun indexWorkIds() =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(LibraryIndexScheduler.WORK_NAME).get().map { it.id }.toSet()

    /**
     * One polling step: runs main-looper tasks due within 50 ms of looper time, then sleeps 20 ms
     * of real time so background threads can advance.
     */
    private fun waitAMoment() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }

    @Test
    fun aNewPhotoInMediaStoreSchedulesTheIndex() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        FakeMediaStore.install()
        // Puts both gates in their opened state before scheduling; coldStartAgain puts them back
        // after the test.
        TimelineColdStartBootGate.markHeadPublished()
        TimelineColdStartFirstThumbGate.fulfill()
        EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).libraryIndexScheduler().scheduleOnResume()
        // Let the resume check over the empty library settle.
        repeat(40) { waitAMoment() }
        // Taken after settling, so work the resume check itself enqueued is not mistaken for a
        // reaction to the new photo.
        val before = indexWorkIds()

        // One new image, then the change notification for the images URI that the watcher listens
        // on.
        FakeMediaStore.images = listOf(FakeMediaStore.image(7, LocalDate.of(2025, 3, 10), "IMG_7.jpg"))
        context.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)

        // Up to 200 steps, about 4 s of real sleep and 10 s of looper time, for an id absent from
        // the snapshot.
        repeat(200) {
            if ((indexWorkIds() - before).isNotEmpty()) return
            waitAMoment()
        }
        fail("no index scheduled for the new photo")
    }
}
