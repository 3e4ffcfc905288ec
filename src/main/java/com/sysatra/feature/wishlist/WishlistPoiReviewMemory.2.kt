package com.sysatra.feature.wishlist

import org.json.JSONArray
import org.json.JSONObject

internal fun encodeDraft(draft: WishlistPoiReviewDraft): String {
    val subscores = JSONObject().apply {
        draft.subscores.forEach { (key, value) -> put(key, value) }
    }
    val batches = JSONArray().apply {
        // Each batch is stored as a nested string array, keeping batch order.
        draft.batches.forEach { batch -> put(JSONArray(batch)) }
    }
    // Null ids are written as JSON null, which decode maps back to null.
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

internal fun decodeDraft(raw: String): WishlistPoiReviewDraft {
    // Throws JSONException on malformed input; only missing fields fall back to defaults.
    val obj = JSONObject(raw)
    val subscoreObj = obj.optJSONObject("subscores")
    val subscores = buildMap {
        // Non-numeric subscore values decode as 0.
        subscoreObj?.keys()?.forEach { key -> put(key, subscoreObj.optInt(key)) }
    }
    val batchArray = obj.optJSONArray("batches") ?: JSONArray()
    val batches = buildList {
        for (i in 0 until batchArray.length()) {
            // A missing or non-array batch decodes as an empty list, so batch positions stay
            // aligned.
            add(jsonStrings(batchArray.optJSONArray(i)?.toString()))
        }
    }
    // The round trip is lossy: blank ids become null, and list entries are trimmed with blank ones
    // dropped.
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
            arr.optString(i).trim().takeIf(String::isNotEmpty)?.let(::add)
        }
    }
}
