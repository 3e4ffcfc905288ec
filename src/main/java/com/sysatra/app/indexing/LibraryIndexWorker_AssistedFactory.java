/*
 * Assisted factory through which Hilt's work integration builds LibraryIndexWorker instances.
 */
package com.sysatra.app.indexing;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface LibraryIndexWorker_AssistedFactory extends WorkerAssistedFactory<LibraryIndexWorker> {
}
