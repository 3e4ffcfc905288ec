package com.sysatra.feature.digitization

/**
 * Long-edge cap of scan masters, chosen from the heap the process may use.
 */
object ScanMasterSpec {
    /** At least 512 MB of heap gives 4096 px, at least 256 MB 3072 px, less than that 2048 px. */
    fun effectiveMaxLongEdge(): Int {
        val heapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        return when {
            heapMb >= 512 -> 4096
            heapMb >= 256 -> 3072
            else -> 2048
        }
    }
}
