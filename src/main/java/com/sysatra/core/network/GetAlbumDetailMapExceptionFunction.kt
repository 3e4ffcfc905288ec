/*
 * Exposes repository.mapHttpException as a function value, with the same body as the album-filter
 * adapter.
 */
package com.sysatra.core.network

import retrofit2.HttpException

internal class GetAlbumDetailMapExceptionFunction(
    private val receiver: SysaTraRepository,
) : (HttpException) -> Exception {
    override fun invoke(exception: HttpException): Exception {
        return receiver.mapHttpException(exception)
    }
}
