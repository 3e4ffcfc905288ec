package com.sysatra.core.database

/**
 * State of a single scene topology op, stored by its raw text value.
 */
enum class SceneTopologyOpState(val raw: String) {
    /**
     * The raw strings are what gets stored, so renaming one makes existing rows read back as
     * PENDING.
     */
    PENDING("pending"),
    DONE("done"),
    FAILED("failed");

    companion object {
        /** Unknown raw values fall back to PENDING. */
        fun fromRaw(raw: String): SceneTopologyOpState =
            entries.firstOrNull { it.raw == raw } ?: PENDING
    }
}
