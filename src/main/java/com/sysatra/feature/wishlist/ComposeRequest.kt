package com.sysatra.feature.wishlist

/** A request to the compose field: adopt given text, or compose by AI or by tags. */
internal sealed interface ComposeRequest {
    /**
     * Only Adopt carries data; Ai and Tags are stateless singletons.
     */
    data class Adopt(val text: String) : ComposeRequest
    data object Ai : ComposeRequest
    data object Tags : ComposeRequest
}
