/*
 * Signals a retryable regeo batch failure; retryAfterSeconds is null when no delay is known.
 */
package com.sysatra.core.network

class RegeoBatchRetryException(val statusCode: Int, val retryAfterSeconds: Long?) :
    Exception("regeo batch retryable HTTP $statusCode")
