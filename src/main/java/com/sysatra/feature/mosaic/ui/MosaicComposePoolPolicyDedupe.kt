/*
 * Drops empty ids and repeated ids, keeping each id's first occurrence in its original order; for
 * example, [a, "", b, a] gives [a, b].
 */
package com.sysatra.feature.mosaic.ui

object MosaicComposePoolPolicyDedupe {

    fun ordered(ids: List<String>): List<String> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<String>(ids.size)
        for (id in ids) {
            if (id.isEmpty() || seen.contains(id)) continue
            seen.add(id)
            out.add(id)
        }
        return out
    }
}
