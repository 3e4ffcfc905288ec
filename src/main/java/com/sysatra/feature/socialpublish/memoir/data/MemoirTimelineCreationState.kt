/*
 * Four states of creating a memoir timeline: idle, in progress, done, failed.
 */
package com.sysatra.feature.socialpublish.memoir.data

enum class MemoirTimelineCreationState {
    Idle,
    Creating,
    Created,
    Failed,
}
