/*
 * Groups four role name strings as compile-time constants.
 */
package com.sysatra.core.model

object AlbumAccessRoles {
    const val VIEWER = "viewer"
    const val CONTRIBUTOR = "contributor"
    const val ADMIN = "admin"
    const val OWNER = "owner"
}
