package com.sysatra.feature.timeline

/** Default per-item lookup: every item maps to null. */
private object AlbumFilmstripNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every input, null included, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
