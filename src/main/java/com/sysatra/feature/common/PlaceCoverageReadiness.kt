/*
 * Readiness of one coverage area; only Satisfied lets callers draw conclusions.
 */
package com.sysatra.feature.common

/** 分项就绪状态，Unknown 不冒充 Satisfied。 */
enum class PlaceCoverageReadiness {
    Satisfied,
    Unsatisfied,
    Unknown,
    /** 仍在处理中且尚未满足。 */
    InProgress,
    ;

    val allowsConclusions: Boolean
        get() = this == Satisfied
}
