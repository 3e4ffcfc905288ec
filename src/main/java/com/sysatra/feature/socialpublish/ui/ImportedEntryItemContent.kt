/*
 * Renders one row of a lazy list of imported material entries. It reads the entry at the given
 * index, asks the view model whether that entry needs its date confirmed, and draws an
 * ImportedEntryCard. The card's three callbacks (pick date, toggle style learning, remove) are
 * each cached in a composition slot. Each callback is rebuilt only when the view model or entry
 * instance changes, so recomposition passes the card the same lambda objects. Every item must be a
 * MemoirMaterialEntryEntity, or the cast throws.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.sysatra.core.database.MemoirMaterialEntryEntity
import kotlin.jvm.internal.Lambda

class ImportedEntryItemContent(
  private val items: List<Any?>,
  private val viewModel: PublishMaterialLibraryViewModel,
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // Marks which parameters changed so the item can skip recomposition.
    var dirty = changed
    // Bits 0x6 of changed carry what the caller knows about scope; when they are unset, the
    // composer compares scope itself and records 4 if it changed or 2 if it did not.
    if ((changed and 6) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    // The same check for index uses bits 0x30: 32 means changed and 16 means the same.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Example: scope the same (2), index the same (16) and bit 128 already set in changed give
    // dirty and 0x93 == 146, so a skipping composer reuses the last output.
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
    }
    // A non-entity item throws ClassCastException here.
    val entry = items[index] as MemoirMaterialEntryEntity
    composer.startReplaceGroup(-683206661)
    sourceInformation(composer,
        "C*191@8300L35,192@8385L118,195@8540L37,188@8124L476:PublishMaterialLibraryScreen.kt#novfvh")
    // This value is recomputed on each run rather than remembered, so the card always sees the
    // view model's current answer.
    val needsDate = viewModel.needsDateConfirm(entry)
    sourceInformationMarkerStart(composer, 670702927,
        "CC(remember):PublishMaterialLibraryScreen.kt#9igjgp")
    // The action is rebuilt on first composition (Composer.Empty) or when either the view model or
    // the entry object differs from last time.
    val pickDateInvalid = composer.changedInstance(viewModel) or composer.changedInstance(entry)
    var pickDateValue = composer.rememberedValue()
    if (pickDateInvalid || pickDateValue === Composer.Empty) {
      pickDateValue = OpenDatePickerAction(viewModel, entry)
      composer.updateRememberedValue(pickDateValue)
    }
    val pickDateAction = pickDateValue as () -> Unit
    sourceInformationMarkerEnd(composer)
    val onPickDate = pickDateAction
    sourceInformationMarkerStart(composer, 670705730,
        "CC(remember):PublishMaterialLibraryScreen.kt#9igjgp")
    // The cache rule matches the date-picker action: the action is rebuilt when the view model or
    // entry changes.
    val useForStyleInvalid = composer.changedInstance(viewModel) or composer.changedInstance(entry)
    var useForStyleValue = composer.rememberedValue()
    if (useForStyleInvalid || useForStyleValue === Composer.Empty) {
      useForStyleValue = UseForStyleLearningAction(viewModel, entry)
      composer.updateRememberedValue(useForStyleValue)
    }
    val useForStyleAction = useForStyleValue as (Boolean) -> Unit
    sourceInformationMarkerEnd(composer)
    val onUseForStyleChange = useForStyleAction
    sourceInformationMarkerStart(composer, 670710609,
        "CC(remember):PublishMaterialLibraryScreen.kt#9igjgp")
    // The cache rule matches the date-picker action, so the remove action keeps its identity
    // across recompositions of the same entry.
    val removeInvalid = composer.changedInstance(viewModel) or composer.changedInstance(entry)
    var removeValue = composer.rememberedValue()
    if (removeInvalid || removeValue === Composer.Empty) {
      removeValue = ConfirmRemoveAction(viewModel, entry)
      composer.updateRememberedValue(removeValue)
    }
    val removeAction = removeValue as () -> Unit
    sourceInformationMarkerEnd(composer)
    val onRemove = removeAction
    // The trailing 0 passes no known-stable flags, so the card checks each argument itself.
    ImportedEntryCard(
        entry,
        needsDate,
        onPickDate,
        onUseForStyleChange,
        onRemove,
        composer,
        0,
    )
    // This call closes the group opened by startReplaceGroup; the group calls must stay balanced
    // around the card.
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
