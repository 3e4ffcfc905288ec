/*
 * This error is passed as the cause when the reporter moves stalled in-flight uploads to deferred
 * retry.
 */
package com.sysatra.feature.common

class ShareUploadStalledException : Exception("share upload stalled: no progress within timeout")
