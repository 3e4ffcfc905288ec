package com.sysatra.feature.people

/**
 * Sorting modes available in the People tab.
 */
internal enum class PeopleSort {
    MostPhotos,
    LeastPhotos,
    ByName,
}
