/*
 * Errors a style persona API call can raise; Http carries the status code, and
 * PersonaLimitExceeded carries the max value.
 */
package com.sysatra.feature.socialpublish.service

sealed class StylePersonaAPIError : Exception() {
    data object Unauthorized : StylePersonaAPIError()
    data object Transport : StylePersonaAPIError()
    data class Http(val statusCode: Int) : StylePersonaAPIError()
    data object InvalidURL : StylePersonaAPIError()
    data class PersonaLimitExceeded(val max: Int) : StylePersonaAPIError()
}
