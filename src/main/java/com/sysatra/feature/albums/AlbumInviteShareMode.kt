/*
 * Three invite share modes, FriendPrivate, GroupAuto and Poster, carrying no data.
 */
package com.sysatra.feature.albums

enum class AlbumInviteShareMode {
    FriendPrivate,
    GroupAuto,
    Poster,
}
