package com.sysatra.feature.mosaic.services

import com.sysatra.feature.mosaic.domain.MosaicCandidate
import com.sysatra.feature.mosaic.domain.MosaicComposition

/** 生成结果：构图 + 候选池。 */
data class MosaicComposeResult(
    val composition: MosaicComposition,
    val pool: List<MosaicCandidate>,
)
