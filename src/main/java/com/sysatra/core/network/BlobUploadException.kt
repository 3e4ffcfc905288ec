/*
 * Plain Exception subtype that carries only a message string.
 */
package com.sysatra.core.network

class BlobUploadException(message: String) : Exception(message)
