/*
 * Pairs a person's display name with an optional representative image URI and face box.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.NormalizedFaceBox

data class PersonShareNamedPerson(
    val displayName: String,
    val representativeUri: String? = null,
    val representativeFaceBox: NormalizedFaceBox? = null,
)
