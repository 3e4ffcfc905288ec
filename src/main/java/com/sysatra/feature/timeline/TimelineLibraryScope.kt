/*
 * Lists the two library scopes, Photos and Folded.
 */
package com.sysatra.feature.timeline

enum class TimelineLibraryScope {
    Photos,
    Folded,
}
