@file:JvmName("AlbumRoleResolverKt")

package com.sysatra.core.model

/** True when [AlbumRoleResolver.canModerateAlbum] grants moderation for this album. */
fun AlbumDto.canModerateAlbum(): Boolean = AlbumRoleResolver.canModerateAlbum(this)
