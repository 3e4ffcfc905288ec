package com.sysatra.core.network

import retrofit2.HttpException

/**
 * Returns mapHttpException as a function reference that turns an HttpException into an Exception.
 */
private fun SysaTraRepository.withFamilyErrorMapper(): (HttpException) -> Exception = ::mapHttpException
