/*
 * Per-item lookup that returns null for every item it is given.
 */
package com.sysatra.feature.timeline

private object ClusterFilmstripNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
