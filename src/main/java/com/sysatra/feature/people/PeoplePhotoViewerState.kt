package com.sysatra.feature.people

/** Photos one person's detail viewer operates over, and the photo it opens on. */
data class PeoplePhotoViewerState(val photos: List<PersonPhotoItem>, val initialPhotoId: Long)
