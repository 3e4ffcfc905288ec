/*
 * Persists, per POI, an in-progress review draft and a last-published copy, plus one shared list
 * of recent keywords, all as JSON strings in a single private shared-preferences file. Drafts pass
 * through encodeDraft on save and decodeDraft on load, so the two must agree on field names. The
 * read step swallows decode errors, so a corrupt entry loads as null. Keyword history is read,
 * combined with the new entry by wishlistPoiRecordKeyword, and written back whole.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import com.sysatra.feature.wishlist.domain.wishlistPoiRecordKeyword
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class WishlistPoiReviewMemory @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun recentKeywords(): List<String> = jsonStrings(prefs.getString(KEYWORDS, null))

    fun recordKeyword(raw: String) {
        // The whole list returned by wishlistPoiRecordKeyword replaces the stored one.
        val next = wishlistPoiRecordKeyword(recentKeywords(), raw)
        prefs.edit().putString(KEYWORDS, JSONArray(next).toString()).apply()
    }

    fun clearKeywords() {
        prefs.edit().remove(KEYWORDS).apply()
    }

    fun loadDraft(poiId: String): WishlistPoiReviewDraft? = read(draftKey(poiId))

    fun saveDraft(poiId: String, draft: WishlistPoiReviewDraft) {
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
     * Drafts and published copies use separate key prefixes, so clearing one leaves the other;
     * poiId "42" maps to draft.42 and published.42.
     */
    private fun draftKey(poiId: String) = "draft.$poiId"
    private fun publishedKey(poiId: String) = "published.$poiId"

    private companion object {
        const val KEYWORDS = "keywords"
        const val PREFS = "wishlist.poi.review"
    }
}

/**
 * Writes every draft field into one JSON object; a null selectedAssetId or signature becomes JSON
 * null, which decodeDraft reads back as null.
 */
internal fun encodeDraft(draft: WishlistPoiReviewDraft): String {
    val subscores = JSONObject().apply {
        draft.subscores.forEach { (key, value) -> put(key, value) }
    }
    val batches = JSONArray().apply {
        draft.batches.forEach { batch -> put(JSONArray(batch)) }
    }
    return JSONObject()
        .put("rating", draft.rating)
        .put("comment", draft.comment)
        .put("subscores", subscores)
        .put("featureTagIds", JSONArray(draft.featureTagIds))
        .put("keywords", JSONArray(draft.keywords))
        .put("keywordDraft", draft.keywordDraft)
        .put("selectedAssetId", draft.selectedAssetId ?: JSONObject.NULL)
        .put("batches", batches)
        .put("activeBatch", draft.activeBatch)
        .put("signature", draft.signature ?: JSONObject.NULL)
        .toString()
}

/**
 * Rebuilds a draft leniently: missing fields fall back to defaults (rating 0.0, empty comment and
 * lists, activeBatch -1), and only unparseable top-level JSON throws.
 */
internal fun decodeDraft(raw: String): WishlistPoiReviewDraft {
    val obj = JSONObject(raw)
    val subscoreObj = obj.optJSONObject("subscores")
    val subscores = buildMap {
        // A non-numeric subscore becomes 0 through optInt.
        subscoreObj?.keys()?.forEach { key -> put(key, subscoreObj.optInt(key)) }
    }
    val batchArray = obj.optJSONArray("batches") ?: JSONArray()
    val batches = buildList {
        for (i in 0 until batchArray.length()) {
            // Each batch is reserialized and reparsed through jsonStrings, so blank entries drop
            // out and a non-array element becomes an empty batch.
            add(jsonStrings(batchArray.optJSONArray(i)?.toString()))
        }
    }
    return WishlistPoiReviewDraft(
        rating = obj.optDouble("rating", 0.0),
        comment = obj.optString("comment"),
        subscores = subscores,
        featureTagIds = jsonStrings(obj.optJSONArray("featureTagIds")?.toString()),
        keywords = jsonStrings(obj.optJSONArray("keywords")?.toString()),
        keywordDraft = obj.optString("keywordDraft"),
        selectedAssetId = obj.takeUnless { it.isNull("selectedAssetId") }
            ?.optString("selectedAssetId")
            ?.takeIf { it.isNotBlank() },
        batches = batches,
        activeBatch = obj.optInt("activeBatch", -1),
        signature = obj.takeUnless { it.isNull("signature") }
            ?.optString("signature")
            ?.takeIf { it.isNotBlank() },
    )
}

// Parses a JSON array of strings, keeping trimmed non-empty entries; malformed input yields an empty list.
internal fun jsonStrings(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            // optString turns non-string elements into text, so [" a ", "", 3] yields ["a", "3"].
            arr.optString(i).trim().takeIf(String::isNotEmpty)?.let(::add)
        }
    }
}
