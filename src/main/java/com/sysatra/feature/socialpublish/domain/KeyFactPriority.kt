/*
 * Three priority tiers, assigned to each field through KeyFactFieldSpec.priority.
 */
package com.sysatra.feature.socialpublish.domain

/** 字段优先级。 */
enum class KeyFactPriority {
    CRITICAL,
    HELPFUL,
    OPTIONAL,
}
