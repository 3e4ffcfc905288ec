/*
 * Enumerates three print states for a photo grid item: None, Printing and Printed.
 */
package com.sysatra.feature.common

enum class PhotoGridPrintStatus {
    None,
    Printing,
    Printed
}
