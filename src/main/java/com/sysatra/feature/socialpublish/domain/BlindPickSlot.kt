package com.sysatra.feature.socialpublish.domain

data class BlindPickSlot(
    val styleRaw: String,
    val snippets: List<String>,
) {
    /**
     * With empty snippets, randomOrNull gives null and first() throws NoSuchElementException.
     */
    fun pick(): String = snippets.randomOrNull() ?: snippets.first()
}
