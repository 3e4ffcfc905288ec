/*
 * Exposes the repository's HTTP exception mapping as a callable for album photo loading.
 */
package com.sysatra.core.network

import retrofit2.HttpException

internal class AlbumPhotosExceptionMapper(private val repository: SysaTraRepository) {
    operator fun invoke(error: HttpException): Exception = repository.mapHttpException(error)
}
