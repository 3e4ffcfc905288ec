package com.sysatra.core.network

import java.io.IOException

/** Backend download gate rejected the request as DOWNLOAD_RATE_LIMITED. */
class DownloadRateLimitException : IOException("DOWNLOAD_RATE_LIMITED")
