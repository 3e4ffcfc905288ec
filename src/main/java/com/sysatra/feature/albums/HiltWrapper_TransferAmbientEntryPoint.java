/*
 * Adds no members, so any implementation only has to satisfy TransferAmbientEntryPoint.
 */
package com.sysatra.feature.albums;

public interface HiltWrapper_TransferAmbientEntryPoint extends TransferAmbientEntryPoint {
}
