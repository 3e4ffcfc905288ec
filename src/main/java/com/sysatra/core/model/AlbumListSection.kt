package com.sysatra.core.model

/** Albums grouped under one section kind. */
data class AlbumListSection(
    val kind: AlbumListSectionKind,
    val albums: List<AlbumDto>,
)
