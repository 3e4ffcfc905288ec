/*
 * A switch callback that turns style learning on or off for one material entry, identified to the
 * view model by the entry's id.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.MemoirMaterialEntryEntity

internal class UseForStyleLearningAction(
  private val viewModel: PublishMaterialLibraryViewModel,
  private val entry: MemoirMaterialEntryEntity,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    // The new switch state passes through unchanged as enabled.
    viewModel.setUseForStyleLearning(entry.id, enabled)
  }
}
