/*
 * A click callback that asks the view model to confirm removal of one material entry, passing only
 * that entry's id.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.MemoirMaterialEntryEntity

internal class ConfirmRemoveAction(
  private val viewModel: PublishMaterialLibraryViewModel,
  private val entry: MemoirMaterialEntryEntity,
) : () -> Unit {
  override fun invoke() {
    viewModel.confirmRemove(entry.id)
  }
}
