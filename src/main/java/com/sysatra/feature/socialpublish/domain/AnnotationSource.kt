/*
 * Enumerates the origins an annotation value can have, serialized by constant name.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AnnotationSource {
    TEMPLATE_DEFAULT,
    VL_EXTRACTED,
    LLM_GENERATED,
    USER_EDITED,
}
