package com.sysatra.feature.wishlist

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiPhotoTap
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistPoiAdoptKeyword
import com.sysatra.feature.wishlist.domain.wishlistPoiToggledPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Stores the current sheet inputs as a draft under the given key, then closes the sheet.
 */
private fun saveDraftAndDismiss(
  model: WishlistContributionViewModel,
  draft: String,
  onDismiss: () -> Unit,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  note: MutableState<String>,
  photoSelection: MutableState<String>,
  previewIndex: MutableState<Int?>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
) {
  // The draft is saved before onDismiss runs, so the snapshot reads the values as they stand when
  // the user closes the sheet.
  model.memory.saveDraft(
    draft,
    snapshot(
      rating,
      dimensionScores,
      selectedIds,
      keywords,
      note,
      photoSelection,
      previewIndex,
      candidateSession,
    ),
  )
  onDismiss()
}

private fun onRatingChanged(
  rating: MutableDoubleState,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  value: Double,
) {
  setRating(rating, value)
  // The rating is written before invalidation, so invalidateForInput already sees the new value.
  // Every input edit below follows this same order.
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun toggleDimensionScore(
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  dimension: WishlistPoiDimension,
  value: Int,
) {
  val current = currentDimensionScores(dimensionScores)[dimension]
  // Tapping the score a dimension already holds clears that dimension, and any other score
  // replaces it. With {A→3}, tapping 3 gives {} and tapping 4 gives {A→4}.
  val next = if (current == value) {
    currentDimensionScores(dimensionScores) - dimension
  } else {
    currentDimensionScores(dimensionScores) + (dimension to value)
  }
  setDimensionScores(dimensionScores, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun toggleSelectedId(
  selectedIds: MutableState<Set<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  keywords: MutableState<List<String>>,
  id: String,
) {
  val current = currentSelectedIds(selectedIds)
  // Toggles membership, so tapping the same id twice restores the original set.
  val next = if (id in current) current - id else current + id
  setSelectedIds(selectedIds, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Keyword length cap, applied both while typing and on submit.
 */
private const val MAX_KEYWORD_LENGTH = 12

private fun onKeywordInputChanged(
  keywordInput: MutableState<String>,
  aiJob: MutableState<Job?>,
  aiRunning: MutableState<Boolean>,
  value: String,
) {
  // Input is cut to 12 characters as it is typed, so "waterfallview" (13) becomes "waterfallvie".
  setKeywordInput(keywordInput, value.take(MAX_KEYWORD_LENGTH))
  // Any edit to the keyword text cancels a running AI job and clears the running flag.
  currentAiJob(aiJob)?.cancel()
  setAiRunning(aiRunning, false)
}

private fun onKeywordFocusChanged(
  keywordFocused: MutableState<Boolean>,
  focused: Boolean,
) {
  setKeywordFocused(keywordFocused, focused)
}

private fun submitKeyword(
  model: WishlistContributionViewModel,
  keywordInput: MutableState<String>,
  keywords: MutableState<List<String>>,
  recentKeywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
) {
  // Surrounding whitespace is dropped, and blank input adds nothing and leaves the field as it is.
  val word = currentKeywordInput(keywordInput).trim()
  if (word.isEmpty()) return
  val capped = word.take(MAX_KEYWORD_LENGTH)
  setKeywords(keywords, wishlistPoiAdoptKeyword(currentKeywords(keywords), capped))
  // Memory records the trimmed word as entered. Only the keyword added to the list is capped.
  model.memory.recordKeyword(word)
  // The recent list is re-read from memory rather than patched locally, so it follows whatever
  // order and limit memory keeps.
  setRecentKeywords(recentKeywords, model.memory.recentKeywords())
  // The field is cleared only after a non-blank word has been adopted.
  setKeywordInput(keywordInput, "")
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun removeKeyword(
  keywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keyword: String,
) {
  // Matching ignores case, so removing "Sunset" also drops "sunset" and "SUNSET".
  val next = currentKeywords(keywords).filterNot { it.equals(keyword, ignoreCase = true) }
  setKeywords(keywords, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun selectKeyword(
  model: WishlistContributionViewModel,
  keywords: MutableState<List<String>>,
  recentKeywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keyword: String,
) {
  // Unlike submitKeyword, the keyword is adopted as given, without trimming or the length cap.
  setKeywords(keywords, wishlistPoiAdoptKeyword(currentKeywords(keywords), keyword))
  model.memory.recordKeyword(keyword)
  setRecentKeywords(recentKeywords, model.memory.recentKeywords())
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun clearKeywords(
  model: WishlistContributionViewModel,
  recentKeywords: MutableState<List<String>>,
) {
  // Only the remembered recent keywords are cleared. Keywords already on this contribution stay,
  // and no invalidation is needed.
  model.memory.clearKeywords()
  setRecentKeywords(recentKeywords, emptyList())
}

private fun onNoteChanged(note: MutableState<String>, value: String) {
  // Notes are capped at 200 characters. Adopting a suggestion applies the same cap.
  setNote(note, value.take(200))
}

private fun onNoteFocusChanged(noteFocused: MutableState<Boolean>, focused: Boolean) {
  setNoteFocused(noteFocused, focused)
}

private fun onAiClicked(
  model: WishlistContributionViewModel,
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  beginAi(model, scope, aiRunning, creditPrompt)
}

// A non-blank note is not overwritten directly; the user is asked first.
private fun onTagsClicked(
  note: MutableState<String>,
  composeRequest: MutableState<ComposeRequest?>,
  name: String,
  address: String,
  venue: WishlistPoiVenue,
  buildTags: (String, String) -> List<String>,
  keywords: MutableState<List<String>>,
  photos: List<WishlistGpsStill>,
  photoSelection: MutableState<String>,
  onApplied: (String) -> Unit,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // A whitespace-only note counts as empty, so tags are applied without asking.
  if (currentNote(note).isNotBlank()) {
    setComposeRequest(composeRequest, ComposeRequest.Tags)
  } else {
    applyTags(
      name,
      address,
      venue,
      buildTags,
      keywords,
      photos,
      photoSelection,
      onApplied,
      aiRunning,
      creditPrompt,
      note,
    )
  }
}

// Asks before replacing a different, non-empty note with the suggestion.
private fun onAdoptClicked(
  note: MutableState<String>,
  composeRequest: MutableState<ComposeRequest?>,
  suggestion: String,
) {
  val current = currentNote(note).trim()
  // The note is trimmed before comparing, so a note differing only in surrounding spaces is
  // replaced without a prompt.
  if (current.isNotEmpty() && current != suggestion) {
    setComposeRequest(composeRequest, ComposeRequest.Adopt(suggestion))
  } else {
    setNote(note, suggestion.take(200))
  }
}

private fun selectPreviousCandidate(candidateSession: MutableState<WishlistPoiCandidateSession>) {
  setCandidateSession(candidateSession, currentCandidateSession(candidateSession).selectPrevious())
}

private fun selectNextCandidate(candidateSession: MutableState<WishlistPoiCandidateSession>) {
  setCandidateSession(candidateSession, currentCandidateSession(candidateSession).selectNext())
}

private fun onPhotoTap(
  photos: List<WishlistGpsStill>,
  previewIndex: MutableState<Int?>,
  photoSelection: MutableState<String>,
  index: Int,
  tap: WishlistPoiPhotoTap,
) {
  // Index must be within photos. The lookup runs before the tap kind is checked, so an invalid
  // index fails even for Preview.
  val photo = photos[index]
  when (tap) {
    WishlistPoiPhotoTap.Preview -> setPreviewIndex(previewIndex, index)
    WishlistPoiPhotoTap.Toggle -> setPhotoSelection(
      photoSelection,
      wishlistPoiToggledPhoto(currentPhotoSelection(photoSelection), photo.id),
    )
  }
}

private fun startTagsAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  address: String,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // The running flag is raised before launching, so it is already set when this returns rather
  // than once the coroutine is first dispatched.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiTagsPrimary(
      model = model,
      poiId = poiId,
      aiRunning = aiRunning,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      address = address,
      creditPrompt = creditPrompt,
    )
  }
}

private fun startAlternateTagsAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  address: String,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // Same ordering as startTagsAi: the flag is set before the fallback coroutine is launched.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiTagsFallback(
      model = model,
      poiId = poiId,
      aiRunning = aiRunning,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      address = address,
      creditPrompt = creditPrompt,
    )
  }
}

private fun startComposeAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  photos: List<WishlistGpsStill>,
  isPublic: Boolean,
  address: String,
  tags: List<String>,
  latitude: Double?,
  longitude: Double?,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywordInput: MutableState<String>,
  keywords: MutableState<List<String>>,
  note: MutableState<String>,
  photoSelection: MutableState<String>,
  previewIndex: MutableState<Int?>,
  composeRequest: MutableState<ComposeRequest?>,
) {
  // Flag is set before launch. All sheet state holders are passed through so the compose run can
  // read and update them.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiCompose(
      model = model,
      poiId = poiId,
      photos = photos,
      isPublic = isPublic,
      address = address,
      tags = tags,
      latitude = latitude,
      longitude = longitude,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      rating = rating,
      dimensionScores = dimensionScores,
      selectedIds = selectedIds,
      aiRunning = aiRunning,
      keywordInput = keywordInput,
      keywords = keywords,
      note = note,
      photoSelection = photoSelection,
      previewIndex = previewIndex,
      composeRequest = composeRequest,
    )
  }
}

private fun updatePhotoSelection(
  photoSelection: MutableState<String>,
  value: String,
) {
  setPhotoSelection(photoSelection, value)
}

private fun clearPreviewIndex(previewIndex: MutableState<Int?>) {
  setPreviewIndex(previewIndex, null)
}

private fun dismissPendingSuggestion(pendingSuggestion: MutableState<String?>) {
  setPendingSuggestion(pendingSuggestion, null)
}

@Composable
private fun sampleSheetLabel(text: String) {
  Text(text)
}

@Composable
private fun PendingSuggestionClearButton(pendingSuggestion: MutableState<String?>) {
  // Remembered without keys, so pendingSuggestion must stay the same state object across
  // recompositions. Otherwise the button clears the first one it saw.
  val onClick = remember { { clearPendingSuggestion(pendingSuggestion) } }
  TextButton(onClick = onClick) {
    Text("×")
  }
}

private fun clearPendingSuggestion(pendingSuggestion: MutableState<String?>) {
  setPendingSuggestion(pendingSuggestion, null)
}

private fun clearComposeRequest(composeRequest: MutableState<ComposeRequest?>) {
  setComposeRequest(composeRequest, null)
}

@Composable
private fun ComposeActionButton(
  request: ComposeRequest,
  name: String,
  address: String,
  venue: WishlistPoiVenue,
  buildTags: (String, String) -> List<String>,
  photos: List<WishlistGpsStill>,
  onApplied: (String) -> Unit,
  composeRequest: MutableState<ComposeRequest?>,
  keywords: MutableState<List<String>>,
  photoSelection: MutableState<String>,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
  note: MutableState<String>,
) {
  // The keys leave out the MutableState parameters, so composeRequest, keywords, photoSelection,
  // aiRunning, creditPrompt and note must keep the same instances while this button is shown.
  val onClick = remember(request, venue, buildTags, photos, onApplied, name, address) {
    {
      runComposeAction(
        request,
        composeRequest,
        name,
        address,
        venue,
        buildTags,
        keywords,
        photos,
        photoSelection,
        onApplied,
        aiRunning,
        creditPrompt,
        note,
      )
    }
  }
  TextButton(onClick = onClick) {
    Text("Replace")
  }
}
