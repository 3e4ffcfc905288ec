/*
 * Declares the four steps of the create-smart-album flow: Describe, Parsing, Confirm, Creating.
 */
package com.sysatra.feature.albums

enum class CreateSmartAlbumStep { Describe, Parsing, Confirm, Creating }
