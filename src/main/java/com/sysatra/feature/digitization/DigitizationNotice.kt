package com.sysatra.feature.digitization

sealed class DigitizationNotice {
    /**
     * Carries a resource id plus its format arguments; an empty list means the string takes no
     * arguments.
     */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : DigitizationNotice()
}
