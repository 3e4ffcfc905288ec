package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import kotlinx.coroutines.Job

// Small state setters that the sheet's lambdas use to write values into Compose state.

private fun setDimensionScores(state: MutableState<Map<WishlistPoiDimension, Int>>, map: Map<WishlistPoiDimension, Int>) {
    state.value = map
}

private fun setSelectedTags(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun setOptionList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setDraftText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setChoiceList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

internal fun setSession(state: MutableState<WishlistPoiCandidateSession>, session: WishlistPoiCandidateSession) {
    state.value = session
}

private fun setInputText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCount(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

internal fun setCommentText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The parameter is non-null while the state is nullable, so this setter can store a request but
 * never clear it.
 */
private fun setComposeRequest(state: MutableState<ComposeRequest?>, request: ComposeRequest) {
    state.value = request
}

/**
 * Likewise, the prompt can be set here but not reset to null.
 */
private fun setCreditPrompt(state: MutableState<CreditPrompt?>, prompt: CreditPrompt) {
    state.value = prompt
}

/**
 * Passing null only drops the stored reference; the previous job is not cancelled here.
 */
private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
