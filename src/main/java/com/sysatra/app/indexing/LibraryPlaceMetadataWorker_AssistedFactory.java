/*
 * Assisted factory through which Hilt's work integration builds LibraryPlaceMetadataWorker
 * instances at runtime.
 */
package com.sysatra.app.indexing;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface LibraryPlaceMetadataWorker_AssistedFactory extends WorkerAssistedFactory<LibraryPlaceMetadataWorker> {
}
