/*
 * Names the three scopes a derived albums refresh can cover.
 */
package com.sysatra.feature.albums

enum class AlbumsDerivedRefreshScope {
    Full,
    LifecycleOnly,
    MembershipOnly
}
