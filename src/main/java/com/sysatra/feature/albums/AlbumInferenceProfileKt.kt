/*
 * Builds an album-and-profile key, for example album a1 with SamePlace gives a1|samePlace.
 */
@file:JvmName("AlbumInferenceProfileKt")

package com.sysatra.feature.albums

fun profileKey(albumId: String, profile: AlbumInferenceProfile): String = "${albumId}|${profile.rawValue}"
