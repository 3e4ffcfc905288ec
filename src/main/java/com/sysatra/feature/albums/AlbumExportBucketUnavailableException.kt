/*
 * Exception type with no message or cause, internal to the albums module.
 */
package com.sysatra.feature.albums

internal class AlbumExportBucketUnavailableException : Exception()
