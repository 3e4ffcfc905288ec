/*
 * Declares the assisted factory that builds LibraryIndexPriorityWorker from its run-time Context
 * and WorkerParameters.
 */
package com.sysatra.app.indexing;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface LibraryIndexPriorityWorker_AssistedFactory extends WorkerAssistedFactory<LibraryIndexPriorityWorker> {
}
