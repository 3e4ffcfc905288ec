/*
 * Tests the albums module's rules by calling them directly, with no Android runtime and no shared
 * state between tests. The covered rules are the home grid and list-section derivations of
 * AlbumsUiState and AlbumDisplayCatalog, the smart-album description parser and its birthday
 * check, and invite-code input and join-flow state. The rest are event-album windows and preview
 * taps, recommendation filtering, add-to-album outcome classification, photo-pool search and
 * content-dimension matching. Each test builds its input inline, most albums through the album
 * helper, and asserts on the returned values.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.InviteJoinDetect
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.AlbumDisplayCatalog
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumListSectionKind
import com.sysatra.core.model.AlbumListSortMode
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the albums jobs rest on: the home grid, the list sections, smart rules, joining, event albums. */
class AlbumsRulesTest {
    /**
     * Builds a manual AlbumDto whose unprinted count equals photoCount and whose printed count is
     * zero; tests override only the fields their rule reads.
     */
    private fun album(
        id: String,
        updatedAt: String = "2024-01-01T00:00:00Z",
        visibility: String = "private",
        title: String = id,
        photoCount: Int = 1,
        ownedByMe: Boolean? = true,
    ) = AlbumDto(
        id = id,
        title = title,
        type = "manual",
        visibility = visibility,
        printStatus = "none",
        photoCount = photoCount,
        printedCount = 0,
        unprintedCount = photoCount,
        isOwnedByMe = ownedByMe,
        createdAt = "2024-01-01T00:00:00Z",
        updatedAt = updatedAt,
    )

    @Test
    fun theHomeShowsPinsFirstThenTheMostRecentUpToFour() {
        // Update months order them newest first as d (May), e (April), b (March), c (February), a
        // (January).
        val albums = listOf(
            album("a", "2024-01-01T00:00:00Z"),
            album("b", "2024-03-01T00:00:00Z"),
            album("c", "2024-02-01T00:00:00Z"),
            album("d", "2024-05-01T00:00:00Z"),
            album("e", "2024-04-01T00:00:00Z"),
        )
        val state = AlbumsUiState(isLoading = false, displayAlbums = albums, pinnedAlbumIds = listOf("a", "missing"))
        // Pinned "a" leads despite being oldest, and the unknown pin "missing" is skipped; the
        // three remaining slots take d, e, b by newest update, so c is left out.
        assertEquals(listOf("a", "d", "e", "b"), state.homePreviewAlbums.map { it.id })
        // The fifth album is reachable only through the "all albums" entry.
        assertTrue(state.showsAlbumGridMoreTile)
        // With four albums every album fits in the grid, so no more tile is shown, unlike the five
        // above.
        assertFalse(AlbumsUiState(isLoading = false, displayAlbums = albums.take(4)).showsAlbumGridMoreTile)
    }

    @Test
    fun theSkeletonShowsOnlyWhileLoadingAndTheEmptyStateOnlyAfter() {
        // The cold skeleton needs loading with no albums, while isEmpty needs loading finished
        // with no albums, so the two never hold together.
        val loading = AlbumsUiState(isLoading = true)
        assertTrue(loading.showsColdAlbumSkeleton)
        assertFalse(loading.isEmpty)
        val loaded = AlbumsUiState(isLoading = false)
        assertFalse(loaded.showsColdAlbumSkeleton)
        assertTrue(loaded.isEmpty)
        // Cached albums shown during a reload are not replaced by the skeleton.
        assertFalse(AlbumsUiState(isLoading = true, displayAlbums = listOf(album("a"))).showsColdAlbumSkeleton)
    }

    @Test
    fun markAllSeenIsOfferedForSharedAlbumsOrUnseenCounts() {
        // An owned album with no unseen counts offers nothing to mark.
        assertFalse(AlbumsUiState(isLoading = false, displayAlbums = listOf(album("mine"))).canMarkAllSharedSeen)
        assertTrue(AlbumsUiState(isLoading = false, sharedUnseenCounts = mapOf("x" to 2)).canMarkAllSharedSeen)
        // A zero count does not count as unseen; only a positive one does, as on the line above.
        assertFalse(AlbumsUiState(isLoading = false, sharedUnseenCounts = mapOf("x" to 0)).canMarkAllSharedSeen)
    }

    @Test
    fun theAllAlbumsListGroupsByAudienceAfterThePins() {
        val albums = listOf(
            album("fam", visibility = "family"),
            album("friends", visibility = "friends"),
            album("me2", title = "beta"),
            album("me1", title = "Alpha"),
        )
        // Pinning "fam" lifts it out of the family audience, "friends" goes to FRIENDS, and the
        // two owned private albums fall into ONLY_ME.
        val sections = AlbumDisplayCatalog.sectionedAlbums(albums, listOf("fam"), AlbumListSortMode.NAME)
        assertEquals(
            listOf(AlbumListSectionKind.PINNED, AlbumListSectionKind.FRIENDS, AlbumListSectionKind.ONLY_ME),
            sections.map { it.kind },
        )
        // A pinned album is listed once, in the pinned section; names sort without regard to case.
        assertEquals(listOf("me1", "me2"), sections.last().albums.map { it.id })
        // The family section, emptied by the pin, is left out rather than shown empty.
        assertTrue(sections.none { it.kind == AlbumListSectionKind.FAMILY })
    }

    @Test
    fun aDescriptionParsesIntoPlaceTimeAndPeopleConditions() {
        // Surrounding spaces are trimmed from the suggested title.
        val parsed = SmartAlbumRuleParser.parse("  2023 年和爷爷在云南的合照 ")!!
        val conditions = parsed.rule.conditions.allOf
        assertEquals("2023 年和爷爷在云南的合照", parsed.suggestedTitle)
        // The short province name in the text is matched to its full admin-area form.
        assertTrue(conditions.any { it.type == "location.admin_area" && it.equals == "云南省" })
        // The year 2023 becomes a half-open range: after 2023-01-01 and before 2024-01-01.
        assertTrue(conditions.any { it.type == "date.after" && it.after == "2023-01-01" })
        assertTrue(conditions.any { it.type == "date.before" && it.before == "2024-01-01" })
        assertTrue(conditions.any { it.type == "keyword" && it.equals == "爷爷" })
        // The photo-type word yields exactly one keyword condition, not a duplicate.
        assertEquals(1, conditions.count { it.type == "keyword" && it.equals == "合照" })
    }

    @Test
    fun aDescriptionPlaceIsTheHeadOfASegmentedPlaceName() {
        val row = LocalAssetEntity(mediaId = 1, uri = "content://media/1", dateTakenMillis = 0, placeName = "西湖 · 杭州")
        // The place name is split at its " · " separator and only the first part labels the
        // caption.
        assertEquals("西湖", AlbumDescriptionPlacesAggregator.captionLocationLabel(row))
    }

    @Test
    fun namedPeopleMatchLongestFirstAndUnmatchedTextBecomesAKeyword() {
        // With both names known, the longer one claims the text, so the shorter name adds no
        // keyword.
        val named = SmartAlbumRuleParser.parse("和王小明", listOf("小明", "王小明"))!!
        assertEquals(listOf("王小明"), named.rule.conditions.allOf.filter { it.type == "keyword" }.map { it.equals })
        // Thirty characters with no recognised part fall back to one condition holding the first
        // 24 characters.
        val fallback = SmartAlbumRuleParser.parse("x".repeat(30))!!
        assertEquals(listOf("x".repeat(24)), fallback.rule.conditions.allOf.map { it.equals })
        assertNull(SmartAlbumRuleParser.parse("   "))
    }

    @Test
    fun aBirthdayRuleNeedsAResolvedBirthDate() {
        val parsed = SmartAlbumRuleParser.parse("宝宝周岁前的所有照片")!!
        // The phrase before the first birthday becomes a life_stage.first_year condition naming
        // the child.
        assertTrue(parsed.rule.conditions.allOf.any { it.type == "life_stage.first_year" && it.equals == "宝宝" })
        // Without a resolved date the coordinator refuses the rule with a hint.
        assertTrue(SmartAlbumRuleParseCoordinator.babyBirthdayErrorIfUnresolved("宝宝周岁前的所有照片", parsed.rule) != null)
        // The check also reads the description: the same rule paired with text lacking the
        // birthday wording gives no error.
        assertNull(SmartAlbumRuleParseCoordinator.babyBirthdayErrorIfUnresolved("旅行中的照片", parsed.rule))
    }

    @Test
    fun aJoinCodeIsSubmittedNormalizedAndOnlyWhenLongEnough() {
        // Spaces are removed and letters are upper-cased.
        assertEquals("AB12CD", InviteInputFormat.normalized(" ab12 cd"))
        // Five characters after normalizing are too few to submit, while the six on the next line
        // are enough.
        assertFalse(InviteJoinDetect.canSubmit("ab 12c", isSubmitting = false))
        assertTrue(InviteJoinDetect.canSubmit("ab 12cd", isSubmitting = false))
        // A submission in progress blocks another, even with a valid code.
        assertFalse(InviteJoinDetect.canSubmit("ab12cd", isSubmitting = true))
    }

    @Test
    fun aJoinErrorWinsOverTheFlowPhase() {
        val error = AlbumsError.Res(InviteJoinCopy.invalidCodeRes())
        assertEquals(JoinAlbumFlowState.Idle, JoinInviteUi().flowState)
        assertEquals(JoinAlbumFlowState.AlbumConfig, JoinInviteUi(phase = JoinInvitePhase.AlbumConfig).flowState)
        // In the Pending phase an error still surfaces as Error, carrying the same error value.
        assertEquals(JoinAlbumFlowState.Error(error), JoinInviteUi(phase = JoinInvitePhase.Pending, error = error).flowState)
    }

    @Test
    fun anEventWindowKeepsTheChosenMinutesAndDropsSeconds() {
        // Milliseconds are reset to zero first because set() leaves them untouched, so seconds are
        // the only sub-minute part.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = 0L
        calendar.set(2024, Calendar.MAY, 1, 9, 30, 45)
        val start = calendar.time
        calendar.set(2024, Calendar.MAY, 3, 18, 5, 59)
        val end = calendar.time
        val (windowStart, windowEnd) = EventAlbumCreateForm.collectWindow(start, end, calendar)
        // 09:30:45 becomes 09:30:00, exactly 45,000 ms earlier; 18:05:59 likewise loses 59,000 ms.
        assertEquals(start.time - 45_000L, windowStart.time)
        assertEquals(end.time - 59_000L, windowEnd.time)
        // The default window opens before it closes.
        val now = Date()
        assertTrue(EventAlbumCreateForm.defaultWindowStartDate(now).before(EventAlbumCreateForm.defaultWindowEndDate(now)))
    }

    @Test
    fun inThePreviewAPhotoIsNeverBothSelectedAndSkipped() {
        // The pair holds the selected set first and the skipped set second.
        var sets = setOf("a", "b") to emptySet<String>()
        // Skipping "a" moves it from selected to skipped.
        sets = EventAlbumAutoCollectAggregatePolicy.skipTappedInPreview(sets.first, sets.second, "a")
        assertEquals(setOf("b") to setOf("a"), sets)
        // Tapping the skipped "a" moves it back into selected.
        sets = EventAlbumAutoCollectAggregatePolicy.cellTappedInPreview(sets.first, sets.second, "a")
        assertEquals(setOf("a", "b") to emptySet<String>(), sets)
        // Tapping the selected "b" only deselects it and does not mark it skipped.
        sets = EventAlbumAutoCollectAggregatePolicy.cellTappedInPreview(sets.first, sets.second, "b")
        assertEquals(setOf("a") to emptySet<String>(), sets)
    }

    @Test
    fun aPhotoInOneAlbumIsStillSuggestedForAnother() {
        val state = PhotoRecommendationState(photoLocalId = "7", inAlbumIds = listOf("a"), lastUserActionAtMillis = 1L)
        // The candidate is excluded only for the album the photo is already in.
        assertTrue(PhotoRecommendationFilters.shouldExcludeCandidate(state, "a", profileDismissedForPhoto = false))
        assertFalse(PhotoRecommendationFilters.shouldExcludeCandidate(state, "b", profileDismissedForPhoto = false))
    }

    @Test
    fun addingToAnAlbumReportsAddedBeforeExistingBeforeUnconfirmed() {
        // By these cases, a nonzero first count gives Added despite nonzero third and fourth
        // counts. With the first count zero, a nonzero third gives Unconfirmed, otherwise a
        // nonzero second gives AllExisting. Failed appears when only the fourth is nonzero.
        assertEquals(TimelineAddToAlbumCommit.OutcomeKind.Added, TimelineAddToAlbumCommit.classify(1, 3, 1, 1))
        assertEquals(TimelineAddToAlbumCommit.OutcomeKind.AllExisting, TimelineAddToAlbumCommit.classify(0, 3, 0, 0))
        assertEquals(TimelineAddToAlbumCommit.OutcomeKind.Unconfirmed, TimelineAddToAlbumCommit.classify(0, 3, 1, 0))
        assertEquals(TimelineAddToAlbumCommit.OutcomeKind.Failed, TimelineAddToAlbumCommit.classify(0, 0, 0, 2))
        val targets = listOf(
            TimelineAddToAlbumTarget(1L, "fp1", false),
            TimelineAddToAlbumTarget(2L, null, false),
            TimelineAddToAlbumTarget(3L, " ", false),
        )
        // Target 1 keeps its own fingerprint, and target 2's null is filled from the map keyed by
        // its local id as text. Target 3's blank fingerprint is neither kept nor found, so it is
        // dropped.
        assertEquals(listOf("fp1", "fp2"), TimelineAddToAlbumCommit.mergedFingerprintIds(targets, mapOf("2" to "fp2")))
        // Only target 3 still lacks a fingerprint after the map lookup.
        assertEquals(listOf("3"), TimelineAddToAlbumCommit.localIdsMissingFingerprint(targets, mapOf("2" to "fp2")))
    }

    @Test
    fun aPersonWhoseNameHoldsAMediaKeywordIsSearchedAsThatPerson() {
        val oliver = AlbumAddPhotosPoolSearch.Record("1", 0L, null, listOf("Oliver"), null, 1, false, false, null)
        val live = oliver.copy(localAssetId = "2", personNames = emptyList(), isLivePhoto = true)
        // Although the query contains "live", the live-photo record without the name is not
        // matched; the query is read as the person's name.
        assertEquals(listOf("1"), AlbumAddPhotosPoolSearch.search("Oliver", listOf(oliver, live)).matchedLocalIds)
    }

    @Test
    fun aHolidayIsNoPetWhetherTypedOrLabelled() {
        // The typed word "vacation" maps to the travel dimension.
        assertEquals("travel", AlbumContentDimensionMatcher.contentDimensionId("vacation"))
        // A label list whose only entry is vacation, at 0.9 confidence, does not match the pet
        // keyword.
        assertFalse(AlbumContentDimensionMatcher.matchesContentKeyword("猫", """[{"id":"vacation","confidence":0.9}]"""))
    }
}
