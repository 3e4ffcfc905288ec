/*
 * Lists the stages of the import flow, declared in order from Scanning to Done.
 */
package com.sysatra.feature.albums

enum class AlbumImportPhase {
    Scanning,
    Confirm,
    Submitting,
    Done,
}
