/*
 * Holds exactly one bottom bar content: nothing, scan progress, or a transfer snapshot with its
 * display mode.
 */
package com.sysatra.feature.common

/** 底栏内容种类（仅一种内容）。 */
sealed interface AmbientBarKind {
    data object Hidden : AmbientBarKind

    data class Scan(val progress: LibraryScanProgress) : AmbientBarKind

    data class Transfer(
        val snapshot: TransferAmbientSnapshot,
        val display: TransferBarDisplay,
    ) : AmbientBarKind
}
