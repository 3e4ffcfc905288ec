package com.sysatra.feature.shared

/** Error shown by the shared feature screens. */
sealed class SharedError {
    /** Error described by a string resource and its format arguments. */
    data class Res(
        val id: Int,
        val args: List<Any> = emptyList(),
    ) : SharedError()
}
