package com.sysatra.core.network

sealed class ModelFileResult {
    data object Installed : ModelFileResult()
    data object Corrupt : ModelFileResult()
    /**
     * Only transport failures say whether a retry is worthwhile.
     */
    data class Transport(val retryable: Boolean) : ModelFileResult()
}
