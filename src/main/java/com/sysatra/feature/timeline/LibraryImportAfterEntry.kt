/*
 * Opens the image-only photo picker for a deferred import request, but only once the digitization
 * entry is closed.
 */
package com.sysatra.feature.timeline

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 数字化入口关闭后，处理"从相册导入"副流程：清掉 pending 标记并启动系统 PhotoPicker。
 */
class LibraryImportAfterEntry(
    private val libraryImportPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val pendingLibraryImportAfterEntry: MutableState<Boolean>,
    private val showDigitizationEntry: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Both flags are read at call time; if showDigitizationEntry is still true, the pending
        // flag stays set and a later call can launch.
        if (pendingLibraryImportAfterEntry.value && !showDigitizationEntry.value) {
            // Clearing the flag before launch means a repeated call cannot open a second picker.
            pendingLibraryImportAfterEntry.value = false
            libraryImportPicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        }
    }
}
