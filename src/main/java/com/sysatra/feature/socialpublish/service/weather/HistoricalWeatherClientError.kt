/*
 * Defines the failures a historical weather client can raise, each with a short message code.
 * HttpStatus builds its message from the status code, so 404 gives http_404.
 */
package com.sysatra.feature.socialpublish.service.weather

sealed class HistoricalWeatherClientError(message: String) : Exception(message) {
    data object InvalidRequest : HistoricalWeatherClientError("invalid_request")
    data object InvalidResponse : HistoricalWeatherClientError("invalid_response")
    data object MissingHourlySample : HistoricalWeatherClientError("missing_hourly_sample")
    data class HttpStatus(val code: Int) : HistoricalWeatherClientError("http_$code")
}
