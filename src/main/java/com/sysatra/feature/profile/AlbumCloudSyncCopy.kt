/*
 * Declares a singleton object with no members in this package.
 */
package com.sysatra.feature.profile

object AlbumCloudSyncCopy
