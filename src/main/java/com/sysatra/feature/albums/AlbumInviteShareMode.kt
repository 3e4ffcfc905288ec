package com.sysatra.feature.albums

/**
 * Three share modes: private to a friend, group, or poster.
 */
internal enum class AlbumInviteShareMode {
    FriendPrivate,
    GroupAuto,
    Poster,
}
