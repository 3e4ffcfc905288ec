/*
 * Checks event-album auto-collect as plain functions. Covered are the gate that decides one photo,
 * the scanner over candidates, the run and upload policy, the pending queue, the reconcile diff,
 * recovery and the export of the server rule. The decide helper fills the gate's inputs with
 * values that collect: a photo with a fingerprint and no faces, inside a 1000-to-2000 ms window.
 * Each case then changes only the input it tests. Nothing here needs an Android runtime.
 */
package com.sysatra.feature.shared

import com.sysatra.feature.shared.EventAlbumAutoCollectGate.SkipReason
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules event-album auto-collect rests on: the window, the gate order, scanning and recovery. */
class EventAlbumAutoCollectRulesTest {
    /**
     * Default window for decide: start 1000 ms, end 2000 ms.
     */
    private val window = EventAlbumAutoCollectGate.Settings(windowStartEpochMs = 1_000L, windowEndEpochMs = 2_000L)

    private fun decide(
        takenAt: Long?,
        settings: EventAlbumAutoCollectGate.Settings = window,
        kind: String? = "photo",
        faces: Int = 0,
        meFaces: Int = 0,
        fingerprint: String? = "fp",
        rejected: Set<String> = emptySet(),
        ignored: Set<String> = emptySet(),
        people: Int = 0,
    ) = EventAlbumAutoCollectGate.decide(takenAt, kind, false, faces, meFaces, fingerprint, settings, rejected, ignored, people)

    @Test
    fun theWindowIncludesItsStartAndExcludesItsEnd() {
        // 1000 and 1999 fall inside while 2000 and 999 fall outside, so the start counts and the
        // end does not.
        assertTrue(decide(1_000L).shouldCollect)
        assertTrue(decide(1_999L).shouldCollect)
        assertEquals(SkipReason.OutsideTimeWindow, decide(2_000L).skipReason)
        assertEquals(SkipReason.OutsideTimeWindow, decide(999L).skipReason)
        // An unknown capture time never matches a window.
        assertEquals(SkipReason.OutsideTimeWindow, decide(null).skipReason)
        // A window with one end only is no window at all.
        assertEquals(SkipReason.NoDimensionMatch, decide(1_500L, EventAlbumAutoCollectGate.Settings(windowStartEpochMs = 1_000L)).skipReason)
    }

    @Test
    fun userChoicesWinBeforeTheWindowAndContentAfterIt() {
        // With the fingerprint in both sets the result is RejectedByUser, so rejection is checked
        // before ignoring.
        assertEquals(SkipReason.RejectedByUser, decide(1_500L, rejected = setOf("fp"), ignored = setOf("fp")).skipReason)
        assertEquals(SkipReason.IgnoredByUser, decide(1_500L, ignored = setOf("fp")).skipReason)
        // A screenshot outside the window reports the window, inside it the content.
        assertEquals(SkipReason.OutsideTimeWindow, decide(5_000L, kind = "screenCapture").skipReason)
        assertEquals(SkipReason.NonMemoryContent, decide(1_500L, kind = "screenCapture").skipReason)
        // includeScreenshots lets the same screenshot through.
        assertTrue(decide(1_500L, window.copy(includeScreenshots = true), kind = "screenCapture").shouldCollect)
        // Only-me skips photos whose faces are all "me", never faceless ones.
        val skipMe = window.copy(skipOnlyMe = true)
        // Two faces that are both "me" are skipped, one "me" out of two is collected, and a photo
        // with no faces is collected despite skipOnlyMe.
        assertEquals(SkipReason.OnlyMe, decide(1_500L, skipMe, faces = 2, meFaces = 2).skipReason)
        assertTrue(decide(1_500L, skipMe, faces = 2, meFaces = 1).shouldCollect)
        assertTrue(decide(1_500L, skipMe, faces = 0, meFaces = 0).shouldCollect)
    }

    @Test
    fun thePersonDimensionNeedsItsMinimumOfDistinctPeople() {
        // No window is set, so the person dimension alone decides, and a null capture time does
        // not count against the photo.
        val persons = EventAlbumAutoCollectGate.Settings(personDimensionEnabled = true, personMinimumCooccurrence = 2)
        assertTrue(decide(null, persons, people = 2).shouldCollect)
        assertEquals(SkipReason.NoPersonMatch, decide(null, persons, people = 1).skipReason)
        // A minimum of 0 still needs one person.
        assertEquals(SkipReason.NoPersonMatch, decide(null, persons.copy(personMinimumCooccurrence = 0), people = 0).skipReason)
        // Either dimension is enough when both are set.
        assertTrue(decide(1_500L, persons.copy(windowStartEpochMs = 1_000L, windowEndEpochMs = 2_000L)).shouldCollect)
        val byName = mapOf("Ann" to setOf("c1", "c2"), "Bo" to setOf("c3"), "Cy" to setOf("c9"))
        // c1 and c2 both belong to Ann and c3 to Bo, while Cy's c9 is absent, so three ids match
        // two distinct people.
        assertEquals(2, EventAlbumAutoCollectGate.matchingPersonCount(setOf("c1", "c2", "c3"), byName))
    }

    @Test
    fun scanMergesKnownFingerprintsAndKeepsTheFirstOfEachDuplicate() {
        val settings = EventAlbumAutoCollectSettings(windowStartEpochMs = 1_000L, windowEndEpochMs = 2_000L)
        // Assets 1 and 2 share fingerprint A, which the album already has; 3 is B inside the
        // window, 4 at 9000 is outside, and 5 is D, which the user rejected.
        val candidates = EventAlbumAutoCollectCandidateFactory.makeCandidates(
            listOf(
                EventAlbumAutoCollectCandidateFactory.IndexedAssetInput("1", 1_100L, "photo", false, 0, serverSyncId = "A"),
                EventAlbumAutoCollectCandidateFactory.IndexedAssetInput("2", 1_200L, "photo", false, 0, serverSyncId = "A"),
                EventAlbumAutoCollectCandidateFactory.IndexedAssetInput("3", 1_300L, "photo", false, 0, serverSyncId = "B"),
                EventAlbumAutoCollectCandidateFactory.IndexedAssetInput("4", 9_000L, "photo", false, 0, serverSyncId = "C"),
                EventAlbumAutoCollectCandidateFactory.IndexedAssetInput("5", 1_400L, "photo", false, 0, serverSyncId = "D"),
            ),
            skipOnlyMe = false,
        ) { 0 }
        val outcome = EventAlbumAutoCollectScanner.scan(
            candidates,
            existingFingerprintIds = setOf("A"),
            settings = settings,
            isMeConfigured = false,
            rejectedFingerprints = setOf("D"),
        )

        // Only asset 1 is listed as merged; asset 2, the second A, shows up in neither list.
        assertEquals(listOf("3"), outcome.candidatesToAdd.map { it.localAssetId })
        assertEquals(listOf("1"), outcome.duplicatesMerged.map { it.localAssetId })
        assertEquals(1, outcome.outsideWindowCount)
        assertEquals(1, outcome.rejectedByUserCount)
    }

    @Test
    fun drainingWaitsForChargingOrTheAppAndUploadsRespectWifiOnly() {
        // Neither charging nor an active app means waiting, and charging alone is enough to run.
        assertFalse(EventAlbumAutoCollectPolicy.shouldRunNow(isCharging = false, isAppActive = false))
        assertTrue(EventAlbumAutoCollectPolicy.shouldRunNow(isCharging = true, isAppActive = false))
        // Wi-Fi-only without Wi-Fi blocks an upload unless the cellular override is set.
        assertFalse(EventAlbumAutoCollectPolicy.shouldUpload(wifiOnly = true, isOnWiFi = false, cellularUploadOverride = false))
        assertTrue(EventAlbumAutoCollectPolicy.shouldUpload(wifiOnly = true, isOnWiFi = false, cellularUploadOverride = true))
        // A preview needs no upload, so it may be prepared off Wi-Fi.
        assertTrue(EventAlbumAutoCollectPolicy.shouldProcess(true, wifiOnly = true, isOnWiFi = false, cellularUploadOverride = false))
    }

    @Test
    fun aQueuedPhotoIsHandedOutThreeTimesUnlessItsTriesAreReset() {
        val queue = EventAlbumAutoCollectPendingQueue()
        queue.enqueue(listOf("a", "b", "c"), listOf("album"))
        // A limit of 2 hands out "a" and "b"; the two takes with limit 10 then hand out all three
        // each time, so "a" and "b" reach three handouts and "c" two.
        assertEquals(listOf("a", "b"), queue.takeReadyLocalIds("album", 2))
        repeat(2) { queue.takeReadyLocalIds("album", 10) }
        // "a" and "b" have had their three tries; "c" has one left.
        assertEquals(listOf("c"), queue.takeReadyLocalIds("album", 10))
        // After its third handout "c" is still listed as pending, while "a" and "b" are not.
        assertEquals(listOf("c"), queue.pendingLocalIds("album"))
        // A photo not yet indexed is put back with fresh tries.
        queue.revert(listOf("c"), "album")
        // After the revert "c" is handed out three more times; the fourth take is empty and the
        // queue then reports empty.
        repeat(3) { assertEquals(listOf("c"), queue.takeReadyLocalIds("album", 10)) }
        assertTrue(queue.takeReadyLocalIds("album", 10).isEmpty())
        assertTrue(queue.isEmpty)
        // A saved batch takes its own ids out without spending tries.
        queue.enqueue(listOf("d", "e"), listOf("album"))
        // Only queued ids come back, so "x" is ignored and "d" stays queued.
        assertEquals(listOf("e"), queue.takeSpecific(listOf("e", "x"), "album", 20))
        assertEquals(mapOf("album" to listOf("d")), queue.snapshotIds())
    }

    @Test
    fun reconcileBootstrapsOnTheFirstSnapshotAndReportsOnlyLaterNewcomers() {
        // An empty snapshot while no baseline exists reports skippedEmptyBaseline.
        val skipped = EventAlbumAutoCollectReconcile.diff(emptyList(), false, emptySet(), emptyMap(), listOf("album"))
        assertTrue(skipped.skippedEmptyBaseline)

        // The first non-empty snapshot only records "a" and "b" as seen; none of them counts as
        // new.
        val first = EventAlbumAutoCollectReconcile.diff(listOf("a", "b"), false, emptySet(), emptyMap(), listOf("album"))
        assertTrue(first.newcomersByAlbum.isEmpty())
        // The next diff is fed the first result's baseline, seen ids and preview updates; "c" is
        // new and "d" is suppressed, yet all four are marked seen for the album's preview.
        val next = EventAlbumAutoCollectReconcile.diff(
            fresh = listOf("a", "b", "c", "d"),
            baselineEstablished = first.baselineEstablished,
            seenLocalIds = first.seenLocalIds,
            previewSeenByAlbum = first.previewSeenUpdates,
            enabledAlbumIds = listOf("album"),
            suppressedLocalIds = setOf("d"),
        )
        assertEquals(mapOf("album" to listOf("c")), next.newcomersByAlbum)
        assertEquals(setOf("a", "b", "c", "d"), next.previewSeenUpdates.getValue("album"))
    }

    @Test
    fun recoveryRequeuesRecentNoticedPhotosThatWereNeverShown() {
        // now is ten maximum ages, so subtracting one maximum age still leaves a positive time.
        val now = 10 * EventAlbumAutoCollectRecovery.RECENT_MAX_AGE_MS
        val recovered = EventAlbumAutoCollectRecovery.recentNoticedUnpresented(
            noticedIds = listOf("fresh", "old", "pending", "shown", "undated"),
            pendingIds = listOf("pending"),
            presentedIds = listOf("shown"),
            takenAtEpochMs = mapOf(
                "fresh" to now - EventAlbumAutoCollectRecovery.RECENT_MAX_AGE_MS,
                "old" to now - EventAlbumAutoCollectRecovery.RECENT_MAX_AGE_MS - 1,
                "pending" to now,
                "shown" to now,
            ),
            nowEpochMs = now,
        )
        // "fresh", exactly the maximum age old, is kept, so the limit is inclusive; "old" is one
        // ms past it; "pending" and "shown" are removed by their lists; "undated" has no capture
        // time and is dropped.
        assertEquals(listOf("fresh"), recovered)
    }

    @Test
    fun theServerRuleCoversWholeDaysAndFallsBackToPeople() {
        val zone = ZoneId.systemDefault()
        // The window runs from noon on 1 May to noon on 3 May in the local zone. The rule widens
        // it to whole days, after 2026-05-01 and before 2026-05-04, and adds a screenshot
        // exclusion because screenshots are not included.
        val start = LocalDate.of(2026, 5, 1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        val end = LocalDate.of(2026, 5, 3).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        val windowRule = EventAlbumAutoCollectSettings(windowStartEpochMs = start, windowEndEpochMs = end).importRule()
        assertEquals(
            listOf("date.after" to "2026-05-01", "date.before" to "2026-05-04", "media.not_screenshot" to null),
            windowRule.conditions.allOf.map { it.type to (it.after ?: it.before) },
        )

        // Names are trimmed and the blank one is dropped; the minimum of 5 comes out as 2, the
        // number of names kept; with includeScreenshots true no screenshot condition is added.
        val people = EventAlbumAutoCollectSettings(personNames = listOf(" Ann ", "", "Bo"), personMinimumCooccurrence = 5, includeScreenshots = true)
            .importRule().conditions.allOf
        assertEquals(listOf("Ann", "Bo"), people.filter { it.type == "keyword" }.map { it.equals })
        assertEquals(2, people.single { it.type == "person.cooccurrence" }.value)
        assertTrue(people.none { it.type == "media.not_screenshot" })
    }
}
