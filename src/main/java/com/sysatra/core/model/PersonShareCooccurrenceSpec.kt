package com.sysatra.core.model

/**
 * 인물 공동 출현 제약: 대상 인물 이름 목록과 최소 출현 수.
 */
data class PersonShareCooccurrenceSpec(
  val names: List<String>,
  val minimum: Int,
)
