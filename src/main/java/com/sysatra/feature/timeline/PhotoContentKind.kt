/*
 * Lists photo content categories, each paired with a raw string code, and maps a stored code back
 * to its category.
 */
package com.sysatra.feature.timeline

enum class PhotoContentKind(val raw: String) {
    MemoryPhoto("memoryPhoto"),
    Document("document"),
    PaymentCard("paymentCard"),
    IdentityDoc("identityDoc"),
    ScreenCapture("screenCapture"),
    Receipt("receipt"),
    PhysicalReprint("physicalReprint"),
    ForensicRecord("forensicRecord"),
    UtilityShot("utilityShot"),
    MarkedUp("markedUp"),
    ExportThumbnail("exportThumbnail"),
    Video("video"),
    Unknown("unknown");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or "Receipt" yields Unknown.
         */
        fun fromRaw(raw: String?): PhotoContentKind =
            entries.firstOrNull { it.raw == raw } ?: Unknown
    }
}
