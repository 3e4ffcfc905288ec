package com.sysatra.feature.socialpublish.domain

data class BlindPickSlot(
    val mappingKey: String,
    val sentences: List<String>,
) {
    /**
     * With empty sentences, randomOrNull gives null and first() throws NoSuchElementException.
     */
    fun pick(): String = sentences.randomOrNull() ?: sentences.first()
}
