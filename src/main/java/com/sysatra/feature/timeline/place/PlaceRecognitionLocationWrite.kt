package com.sysatra.feature.timeline.place

/**
 * Pure decisions behind syncing a recognized landmark to the device location:
 *  - [isCurrent] — whether a written location still matches the current one, i.e. both name the
 *    same place per [PlaceRecognitionGeocoder.samePlace].
 *  - [undo] — an overwritten value is restored to what was there before; a write into a previously
 *    empty field clears it again; a null [writtenLatitude] or longitude is [Undo.Unavailable].
 */
object PlaceRecognitionLocationWrite {

    fun isCurrent(
        writtenLatitude: Double?,
        writtenLongitude: Double?,
        currentLatitude: Double?,
        currentLongitude: Double?,
    ): Boolean {
        // If any coordinate is missing, the write counts as not current.
        if (writtenLatitude == null || writtenLongitude == null ||
            currentLatitude == null || currentLongitude == null
        ) return false
        return PlaceRecognitionGeocoder.samePlace(
            writtenLatitude, writtenLongitude, currentLatitude, currentLongitude,
        )
    }

    /** The outcome of undoing a write. */
    sealed class Undo {
        /** No write happened: nothing to undo. */
        data object Unavailable : Undo()

        /** The field was empty before the write: clear the value again. */
        data object Clear : Undo()

        /** The write overwrote an earlier value: restore it. */
        data class Restore(val latitude: Double, val longitude: Double) : Undo()
    }

    fun undo(
        writtenLatitude: Double?,
        writtenLongitude: Double?,
        previousLatitude: Double?,
        previousLongitude: Double?,
    ): Undo = when {
        // The written pair is checked first, so no write means Unavailable even when previous
        // values exist.
        writtenLatitude == null || writtenLongitude == null -> Undo.Unavailable
        // If either previous coordinate is null, the field is cleared. A half pair is never
        // restored.
        previousLatitude == null || previousLongitude == null -> Undo.Clear
        else -> Undo.Restore(previousLatitude, previousLongitude)
    }
}
