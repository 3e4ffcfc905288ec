package com.sysatra.feature.wishlist

import android.content.Context
import com.sysatra.feature.wishlist.domain.wishlistPoiRecordKeyword
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray

@Singleton
class WishlistPoiReviewMemory @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun recentKeywords(): List<String> = prefs.getString(KEYWORDS, null).jsonStrings()

    fun recordKeyword(raw: String) {
        // The stored list is read, passed through wishlistPoiRecordKeyword and replaced whole.
        val next = wishlistPoiRecordKeyword(recentKeywords(), raw)
        prefs.edit().putString(KEYWORDS, JSONArray(next).toString()).apply()
    }

    fun clearKeywords() {
        prefs.edit().remove(KEYWORDS).apply()
    }

    fun loadDraft(poiId: String): WishlistPoiReviewDraft? = read(draftKey(poiId))

    fun saveDraft(poiId: String, draft: WishlistPoiReviewDraft) {
        // Overwrites any earlier draft for this POI.
        prefs.edit().putString(draftKey(poiId), encodeDraft(draft)).apply()
    }

    fun clearDraft(poiId: String) {
        prefs.edit().remove(draftKey(poiId)).apply()
    }

    fun loadPublished(poiId: String): WishlistPoiReviewDraft? = read(publishedKey(poiId))

    fun savePublished(poiId: String, draft: WishlistPoiReviewDraft) {
        prefs.edit().putString(publishedKey(poiId), encodeDraft(draft)).apply()
    }

    fun clearPublished(poiId: String) {
        prefs.edit().remove(publishedKey(poiId)).apply()
    }

    /** Returns null when nothing is stored or the stored value can't be decoded. */
    private fun read(key: String): WishlistPoiReviewDraft? =
        prefs.getString(key, null)?.let { runCatching { decodeDraft(it) }.getOrNull() }

    /**
     * Prefixes keep each POI's draft and published copy apart from each other and from the
     * keywords entry in the same file.
     */
    private fun draftKey(poiId: String) = "draft.$poiId"
    private fun publishedKey(poiId: String) = "published.$poiId"

    private companion object {
        const val KEYWORDS = "keywords"
        const val PREFS = "wishlist.poi.review"
    }
}
