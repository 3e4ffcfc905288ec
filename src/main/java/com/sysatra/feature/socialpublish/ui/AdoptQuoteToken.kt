package com.sysatra.feature.socialpublish.ui

/** Adopts the quote match with the current access token (empty when there is none). */
internal suspend fun SocialDraftEntryViewModel.adoptQuoteToken(quoteId: String) {
    // A missing token is sent as an empty string; the call is never skipped.
    val token = tokenStore.getAccessToken().orEmpty()
    captionService.adoptQuoteMatch(quoteId, token = token)
}
