/*
 * Extends TransferActivityCenterEntryPoint and adds no members of its own.
 */
package com.sysatra.feature.albums;

public interface HiltWrapper_TransferActivityCenterEntryPoint extends TransferActivityCenterEntryPoint {
}
