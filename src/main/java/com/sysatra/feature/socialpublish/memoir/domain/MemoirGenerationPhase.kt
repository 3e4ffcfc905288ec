/*
 * Names the three memoir generation phases: Config, Running and Result.
 */
package com.sysatra.feature.socialpublish.memoir.domain

enum class MemoirGenerationPhase { Config, Running, Result }
