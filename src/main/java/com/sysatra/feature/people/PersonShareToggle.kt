package com.sysatra.feature.people

import java.util.concurrent.CancellationException

/**
 * Decides the final shared state of a person when the owner flips the
 * switch, and rolls the local value back if the server does not end up
 * holding the wanted state.
 */
object PersonShareToggle {

    /** How the toggle resolved. */
    data class Result(
        /** The shared state that is actually in effect when this returns. */
        val effectiveShared: Boolean,
        val kind: Kind,
    ) {
        enum class Kind {
            /** The server holds the wanted value and [apply] ran its reconcile step. */
            ServerConfirmed,

            /** The server could not be reached, so the value is saved locally only. */
            LocalOnly,

            /** The server did not end up with the wanted value (or the attempt
             *  failed), so the local value was reverted. */
            RolledBack,

            /** No clusters exist for this person, so nothing was persisted. */
            NoClusters,
        }
    }

    /**
     * Writes [wanted] through [writeLocal] and, when [canReachServer], asks
     * [persistMatchesWanted] whether the server now holds it. On success
     * [reconcile] runs; otherwise the local value is reverted.
     *
     * Any exception from [persistMatchesWanted] counts as a failed attempt,
     * except cancellation, which reverts the local value and is rethrown.
     */
    suspend fun apply(
        wanted: Boolean,
        clusterIds: List<String>,
        canReachServer: Boolean,
        writeLocal: suspend (Boolean) -> Unit,
        persistMatchesWanted: suspend () -> Boolean,
        reconcile: suspend () -> Unit,
    ): Result {
        // No clusters means nothing to share, so the result is always unshared regardless of
        // wanted, and writeLocal is never called.
        if (clusterIds.isEmpty()) return Result(false, Result.Kind.NoClusters)

        // The local write comes first so that LocalOnly keeps the value and every later revert has
        // something to undo.
        writeLocal(wanted)
        if (!canReachServer) {
            return Result(wanted, Result.Kind.LocalOnly)
        }

        val matchesWanted = try {
            persistMatchesWanted()
        } catch (e: CancellationException) {
            writeLocal(!wanted)
            throw e
        } catch (e: Exception) {
            false
        }
        return if (matchesWanted) {
            reconcile()
            Result(wanted, Result.Kind.ServerConfirmed)
        } else {
            writeLocal(!wanted)
            Result(!wanted, Result.Kind.RolledBack)
        }
    }
}
