/*
 * A click callback that opens the view model's date picker for one specific material entry,
 * passing the whole entity.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.MemoirMaterialEntryEntity

internal class OpenDatePickerAction(
  private val viewModel: PublishMaterialLibraryViewModel,
  private val entry: MemoirMaterialEntryEntity,
) : () -> Unit {
  override fun invoke() {
    viewModel.openDatePicker(entry)
  }
}
