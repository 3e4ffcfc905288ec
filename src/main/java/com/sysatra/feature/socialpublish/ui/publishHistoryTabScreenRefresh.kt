package com.sysatra.feature.socialpublish.ui

/** 刷新 → [PublishHistoryTabViewModel.refresh]。 */
internal fun publishHistoryTabScreenRefresh(
    viewModel: PublishHistoryTabViewModel,
): () -> Unit = viewModel::refresh
