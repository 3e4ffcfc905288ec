package com.sysatra.feature.socialpublish.memoir.domain

/** Fingerprint of one exported poster page: first year, page index and a per-export salt. */
object TimelinePosterExportFileName {
    fun fingerprint(year: Int, pageIndex: Int, salt: Long): String = "timeline${year}p${pageIndex}s$salt"
}
