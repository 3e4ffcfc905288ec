package com.sysatra.feature.socialpublish.ui

/** 关闭长文加载失败提示 → [PublishHistoryTabViewModel.dismissLongformLoadError]。 */
internal fun publishHistoryTabScreenDismissLongformLoadError(
    viewModel: PublishHistoryTabViewModel,
): () -> Unit = viewModel::dismissLongformLoadError
