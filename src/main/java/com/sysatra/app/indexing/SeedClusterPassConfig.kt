/*
 * Holds a minimum cluster count constant, private to this file.
 */
package com.sysatra.app.indexing

private object SeedClusterPassConfig {
    const val minClustersForPass: Int = 2
}
