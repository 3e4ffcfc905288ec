/*
 * Signals that the regeo batch endpoint is unavailable, with a default status of 404.
 */
package com.sysatra.core.network

class RegeoBatchUnavailableException(val statusCode: Int = 404) :
    Exception("regeo batch unavailable HTTP $statusCode")
