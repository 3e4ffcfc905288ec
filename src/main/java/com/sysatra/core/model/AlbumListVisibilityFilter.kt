/*
 * Four album list filter constants: ALL plus ONLY_ME, FAMILY and FRIENDS.
 */
package com.sysatra.core.model

enum class AlbumListVisibilityFilter {
    ALL,
    ONLY_ME,
    FAMILY,
    FRIENDS,
}
