/*
 * Lists the four stages a memoir hub snapshot can report.
 */
package com.sysatra.feature.socialpublish.memoir.domain

enum class MemoirHubStage {
    NotReady,

    ReadyToGenerate,

    Empty,

    Generated,
}
