/*
 * Declares the assisted factory that Hilt uses to build PersonCentroidRefreshWorker from a Context
 * and WorkerParameters given at run time.
 */
package com.sysatra.app.people;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PersonCentroidRefreshWorker_AssistedFactory extends WorkerAssistedFactory<PersonCentroidRefreshWorker> {
}
