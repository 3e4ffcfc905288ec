package com.sysatra.feature.timeline

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

/** The order in which a typed search tries its stages. */
class TimelineSearchRulesTest {
    private fun millis(year: Int, month: Int, day: Int): Long =
        Calendar.getInstance().apply {
            clear()
            set(year, month - 1, day, 12, 0)
        }.timeInMillis

    private val photos = listOf(
        TimelinePhoto(id = 1, uri = "u1", dateTakenMillis = millis(2023, 6, 1), displayName = "IMG_0001.jpg", width = 1, height = 1),
        TimelinePhoto(id = 2, uri = "u2", dateTakenMillis = millis(2024, 6, 1), displayName = "VID_0002.mp4", width = 1, height = 1, isVideo = true, isLivePhoto = true),
        TimelinePhoto(id = 3, uri = "u3", dateTakenMillis = millis(2024, 7, 1), displayName = "IMG_0003.jpg", width = 1, height = 1, isLivePhoto = true),
    )
    private val localities = mapOf(1L to "杭州市", 3L to "上海市")

    private fun ids(query: String) = TimelineSearchEngine.search(query, photos, localities).records.map { it.id }

    @Test
    fun eachStageAnswersOnlyWhenTheEarlierOnesFoundNothing() {
        // A bare year selects that calendar year.
        assertEquals(listOf(1L), ids("2023"))
        // "video" is checked before "live", so a live video query lists videos only.
        assertEquals(listOf(2L), ids("live video"))
        // A place name matches the photos' reverse-geocoded locality.
        assertEquals(listOf(1L), ids("杭州"))
    }

    @Test
    fun aFileNameFindsThatPhotoAndASentenceIsNotAnsweredWithEveryPhoto() {
        // Text that names no date, group or content is left to CLIP, not turned into a match-all filter.
        assertEquals(listOf(3L), ids("IMG_0003"))
        val sentence = TimelineSearchEngine.search("我和妈妈在西湖边散步", photos, localities)
        assertEquals(emptyList<Long>(), sentence.records.map { it.id })
        assertEquals(TimelineSearchEmptyReason.NATURAL_LANGUAGE_UNAVAILABLE, sentence.emptyReason)
    }

    @Test
    fun aPlaceWhoseNameHoldsAMediaKeywordIsSearchedAsThatPlace() {
        assertEquals(listOf(1L), TimelineSearchEngine.search("Liverpool", photos, mapOf(1L to "Liverpool")).records.map { it.id })
    }

    @Test
    fun aOneWordFileNameHoldingAnEnglishConnectiveIsSearchedByName() {
        val named = TimelinePhoto(id = 4, uri = "u4", dateTakenMillis = millis(2024, 8, 1), displayName = "ANDROID_0004.jpg", width = 1, height = 1)
        assertEquals(listOf(4L), TimelineSearchEngine.search("ANDROID_0004", photos + named, localities).records.map { it.id })
    }

    @Test
    fun aLivePhotoPredicateKeepsTheLivePhotos() {
        assertEquals(listOf(3L), SearchPredicateExecutor.execute(SearchPredicate(requiresLivePhoto = true), photos).map { it.id })
    }

    @Test
    fun aBlankQueryFindsNothing() {
        assertEquals(TimelineSearchEmptyReason.NO_RESULTS, TimelineSearchEngine.search("   ", photos, localities).emptyReason)
    }
}
