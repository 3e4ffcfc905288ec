package com.sysatra.core.model

/** Local print state of a message; NONE when there is no authorized remote item. */
enum class MessagePrintState {
    NONE,
    TAKEN_DOWN,
    REVOKED,
    EXPIRED,
    SNAPSHOT_REBUILD_FAILED,
    DATA_MISALIGNED,
    AWAIT_AUTH,
    AWAIT_ENTRY,
    READY_TO_INTERPRET,
    INTERPRETATION_PROCESSING,
    CANONICAL_SNAPSHOT_GRANTED,
}
