/*
 * Holds the Compose state logic for a wishlist contribution sheet: thin read and write helpers
 * over state holders, and the routines built on them. Weight, dimension counts, selected phrases
 * and keywords are combined into an input signature. invalidateForInput compares that signature
 * with the candidate session after any edit. snapshot copies every holder into a
 * WishlistPoiReviewDraft, and applyTags rebuilds the review text from derived facets, phrases and
 * keywords. The rest gates sheet dismissal, records the expanded offset and checks credits before
 * an AI request.
 */
package com.sysatra.feature.wishlist

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiFacet
import com.sysatra.feature.wishlist.domain.WishlistPoiPolarity
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistPoiCompose
import com.sysatra.feature.wishlist.domain.wishlistPoiDerivedFacets
import com.sysatra.feature.wishlist.domain.wishlistPoiEffectiveKeywords
import com.sysatra.feature.wishlist.domain.wishlistPoiReviewSignature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The read and write helpers in this file only return or assign the holder's value; they add no
 * copying, validation or side effects.
 */
internal fun readDouble(state: MutableDoubleState): Double = state.doubleValue

internal fun readText(state: MutableState<String>): String = state.value
private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readCounts(
    state: MutableState<Map<WishlistPoiDimension, Int>>,
): Map<WishlistPoiDimension, Int> = state.value

private fun readSelected(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readKeywords(state: MutableState<List<String>>): List<String> = state.value

internal fun readKeywordInput(state: MutableState<String>): String = state.value

private fun readTags(state: MutableState<List<String>>): List<String> = state.value

internal fun readSession(
    state: MutableState<WishlistPoiCandidateSession>
): WishlistPoiCandidateSession = state.value
private fun writeSession(state: MutableState<WishlistPoiCandidateSession>, value: WishlistPoiCandidateSession) {
    state.value = value
}

internal fun readQuery(state: MutableState<String>): String = state.value

private fun readPassCount(state: MutableState<Int?>): Int? = state.value

private fun readChoosing(state: MutableState<Boolean>): Boolean = state.value
internal fun writeChoosing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readApiVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun writeApiVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String>): String = state.value

private fun readComposeRequest(state: MutableState<ComposeRequest?>): ComposeRequest? = state.value

private fun readPrompt(state: MutableState<CreditPrompt?>): CreditPrompt? = state.value
private fun writePrompt(state: MutableState<CreditPrompt?>, value: CreditPrompt?) {
    state.value = value
}

private fun readInsufficient(state: MutableState<Boolean>): Boolean = state.value
internal fun writeInsufficient(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPostFix(state: MutableState<Boolean>): Boolean = state.value
private fun writePostFix(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAddTagOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddTagOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the gate's verdict for the requested sheet value unchanged, so all dismissal rules live
 * in WishlistContributionDismissGate.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun allowSheetValueChange(
    gate: WishlistContributionDismissGate,
    target: SheetValue,
): Boolean = gate.allow(target)

@OptIn(ExperimentalMaterial3Api::class)
internal fun noteExpandedOffset(state: SheetState, gate: WishlistContributionDismissGate) {
    // The offset is recorded only when the sheet has settled in Expanded, meaning both current and
    // target are Expanded. Offsets seen while dragging or animating towards another value are
    // never passed to the gate.
    if (state.currentValue == SheetValue.Expanded && state.targetValue == SheetValue.Expanded) {
        // The offset is not available until the sheet has been laid out.
        runCatching { state.requireOffset() }.getOrNull()?.let { gate.noteExpandedOffset(it) }
    }
}

private fun readJob(state: MutableState<Job?>): Job? = state.value
private fun writeJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

/**
 * Only these four inputs form the signature. Editing the free text, the pending keyword input or
 * the query leaves it unchanged.
 */
internal fun currentSignature(
    weight: MutableDoubleState,
    counts: MutableState<Map<WishlistPoiDimension, Int>>,
    selectedPhrases: MutableState<Set<String>>,
    keywords: MutableState<List<String>>,
): String {
    return wishlistPoiReviewSignature(
        readDouble(weight),
        readCounts(counts),
        readSelected(selectedPhrases),
        readKeywords(keywords),
    )
}

internal fun invalidateForInput(
    job: MutableState<Job?>,
    apiVisible: MutableState<Boolean>,
    session: MutableState<WishlistPoiCandidateSession>,
    weight: MutableDoubleState,
    counts: MutableState<Map<WishlistPoiDimension, Int>>,
    selectedPhrases: MutableState<Set<String>>,
    keywords: MutableState<List<String>>,
) {
    // The running job is cancelled and its reference cleared first, so its work does not continue
    // after the inputs have changed and it is not cancelled a second time later.
    readJob(job)?.cancel()
    writeJob(job, null)
    writeApiVisible(apiVisible, false)
    // The session is replaced by whatever invalidateIfSignatureChanged returns for the freshly
    // computed signature.
    writeSession(
        session,
        readSession(session).invalidateIfSignatureChanged(
            currentSignature(weight, counts, selectedPhrases, keywords)
        ),
    )
}

internal fun snapshot(
    weight: MutableDoubleState,
    text: MutableState<String>,
    counts: MutableState<Map<WishlistPoiDimension, Int>>,
    selectedPhrases: MutableState<Set<String>>,
    keywords: MutableState<List<String>>,
    keywordInput: MutableState<String>,
    query: MutableState<String?>,
    session: MutableState<WishlistPoiCandidateSession>,
): WishlistPoiReviewDraft {
    // Counts are re-keyed by each dimension's name in lower case. LinkedHashMap keeps the entry
    // order of the source map.
    val c = readCounts(counts)
    return WishlistPoiReviewDraft(
        readDouble(weight),
        readText(text),
        LinkedHashMap<String, Int>().apply {
            for ((k, v) in c.entries) {
                put(k.name.lowercase(), v)
            }
        },
        readSelected(selectedPhrases).sorted(),
        readKeywords(keywords),
        readKeywordInput(keywordInput),
        query.value,
        readSession(session).batches,
        readSession(session).activeBatchIndex,
        readSession(session).inputSignature,
    )
}

internal fun derived(
    venue: WishlistPoiVenue,
    label: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    counts: MutableState<Map<WishlistPoiDimension, Int>>,
): List<WishlistPoiFacet> {
    // The facets are derived from the current counts together with the venue, with label supplying
    // each facet's text.
    return wishlistPoiDerivedFacets(readCounts(counts), venue, label)
}

internal fun featurePhrases(
    phrases: List<String>,
    selectedPhrases: MutableState<Set<String>>,
    translate: (String) -> String,
): List<String> =
    phrases.filter { readSelected(selectedPhrases).contains(it) }.map { translate(it) }

internal fun applyTags(
    title: String,
    summary: String,
    venue: WishlistPoiVenue,
    label: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    counts: MutableState<Map<WishlistPoiDimension, Int>>,
    phrases: List<String>,
    selectedPhrases: MutableState<Set<String>>,
    translate: (String) -> String,
    keywords: MutableState<List<String>>,
    keywordInput: MutableState<String>,
    text: MutableState<String>,
) {
    // The pending keyword input is merged in through wishlistPoiEffectiveKeywords, so a keyword
    // not yet committed still reaches the composed text.
    val composed = wishlistPoiCompose(
        derived(venue, label, counts),
        featurePhrases(phrases, selectedPhrases, translate),
        wishlistPoiEffectiveKeywords(readKeywords(keywords), readKeywordInput(keywordInput)),
        title,
        summary,
    ) ?: return
    writeText(text, composed)
}

private fun beginAi(
    model: WishlistContributionViewModel,
    scope: CoroutineScope,
    showInsufficient: MutableState<Boolean>,
    creditPrompt: MutableState<CreditPrompt?>,
) {
    // The free allowance is read synchronously before launching, so the coroutine uses that value
    // even if it changes meanwhile.
    val free = model.credits.freeRemaining()
    scope.launch {
        // Paid credits are only looked up once the free allowance is used up.
        val paid = if (free > 0) null else model.creditsRemaining()
        // The insufficient-credit flag is raised only with no free credits and a paid count below
        // 1, and then no prompt is set. Examples: free 2 gives Free(2); free 0 with paid 3 gives
        // Paid(3); free 0 with paid 0 shows the insufficient state.
        if (free <= 0 && paid != null && paid < 1) {
            writeInsufficient(showInsufficient, true)
            return@launch
        }
        // When free is 0 and the paid lookup returns null, this still produces a Paid prompt
        // carrying null.
        writePrompt(creditPrompt, if (free > 0) CreditPrompt.Free(free) else CreditPrompt.Paid(paid))
    }
}

/**
 * Runs action only when skip is false.
 */
internal fun invokeUnless(skip: Boolean, action: () -> Unit) {
    if (!skip) action()
}
