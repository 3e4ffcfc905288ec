package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.PublishTabSegment

/** 切换分段 → [PublishHistoryTabViewModel.setSegment]。 */
internal fun publishHistoryTabScreenSetSegment(
    viewModel: PublishHistoryTabViewModel,
): (PublishTabSegment) -> Unit = viewModel::setSegment
