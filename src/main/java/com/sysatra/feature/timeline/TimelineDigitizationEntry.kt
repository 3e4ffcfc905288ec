package com.sysatra.feature.timeline

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.sysatra.feature.digitization.DigitizationFlowLaunch
import com.sysatra.feature.digitization.ScanEntrySheet
import com.sysatra.feature.digitization.ScanInputSource

/**
 * The Photos tab's scan entry: while [showDigitizationEntry] is set, ScanEntrySheet offers the
 * camera or an import from the library. The import opens the system photo picker once the sheet
 * has closed ([LibraryImportAfterEntry]); a picked photo starts the scan flow on it.
 */
@Composable
internal fun TimelineDigitizationEntry(
    showDigitizationEntry: MutableState<Boolean>,
    onOpenDigitization: (DigitizationFlowLaunch) -> Unit,
) {
    val pendingLibraryImportAfterEntry = remember { mutableStateOf(false) }
    val libraryImportPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onOpenDigitization(DigitizationFlowLaunch(ScanInputSource.PhotoLibrary, importUri = uri))
    }
    val importAfterEntry = remember(libraryImportPicker) {
        LibraryImportAfterEntry(libraryImportPicker, pendingLibraryImportAfterEntry, showDigitizationEntry)
    }
    LaunchedEffect(showDigitizationEntry.value, pendingLibraryImportAfterEntry.value) { importAfterEntry(this) }
    if (showDigitizationEntry.value) {
        ScanEntrySheet(
            onScanWithCamera = {
                showDigitizationEntry.value = false
                onOpenDigitization(DigitizationFlowLaunch(inputSource = ScanInputSource.Camera))
            },
            onImportFromLibrary = {
                pendingLibraryImportAfterEntry.value = true
                showDigitizationEntry.value = false
            },
            onCancel = { showDigitizationEntry.value = false },
        )
    }
}
