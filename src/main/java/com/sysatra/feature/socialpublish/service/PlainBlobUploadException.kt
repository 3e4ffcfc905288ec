/*
 * Exception with a plain message, thrown by PlainBlobUploadClient on non-success PUT statuses.
 */
package com.sysatra.feature.socialpublish.service

class PlainBlobUploadException(message: String) : Exception(message)
