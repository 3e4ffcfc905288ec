/*
 * Enumerates the five sheet states of the print flow, including None.
 */
package com.sysatra.feature.print

enum class PrintSheet {
    None,
    Order,
    Payment,
    Placed,
    Detail,
}
