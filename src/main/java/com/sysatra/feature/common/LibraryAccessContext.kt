/*
 * Enumerates the two tab contexts from which the library is accessed.
 */
package com.sysatra.feature.common

enum class LibraryAccessContext {
    PhotosTab,
    SecondaryTab,
}
