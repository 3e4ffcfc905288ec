package com.sysatra.feature.socialpublish.ui

/** 关闭当前草稿 → [PublishHistoryTabViewModel.closeCurrentDraft]。 */
internal fun publishHistoryTabScreenCloseDraft(
    viewModel: PublishHistoryTabViewModel,
): () -> Unit = viewModel::closeCurrentDraft
