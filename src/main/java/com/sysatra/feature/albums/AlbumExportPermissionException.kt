/*
 * Exception type with no message or cause, internal to albums.
 */
package com.sysatra.feature.albums

internal class AlbumExportPermissionException : Exception()
