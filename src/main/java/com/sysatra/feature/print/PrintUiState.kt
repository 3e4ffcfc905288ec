/*
 * Holds the whole print screen state in one immutable data class, covering the local queue,
 * pending batches, intents, in-progress and completed orders, printed and external photos, and the
 * payment and order-detail flows. Every field has a default, so a bare instance starts loading
 * with empty lists, no error, no selection and no open sheet. Changes are made by building new
 * instances, typically with the generated copy.
 */
package com.sysatra.feature.print

import androidx.annotation.StringRes
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.database.PrintQueueEntity
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.PrintIntentDto
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintSizeOption

/**
 * Nullable fields such as selectedBatch, paymentPayload, placedOrder and detailOrder use null for
 * nothing chosen. errorMessageRes is null when no error is shown. The default paymentAddress comes
 * from a call to MockShippingAddress.default() each time an instance is created without one.
 */
data class PrintUiState(
    val isLoading: Boolean = true,
    val localQueue: List<PrintQueueEntity> = emptyList(),
    val pendingBatches: List<PrintBatch> = emptyList(),
    val intents: List<PrintIntentDto> = emptyList(),
    val inProgressOrders: List<PrintOrderDto> = emptyList(),
    val completedOrders: List<PrintOrderDto> = emptyList(),
    val printedPhotos: List<PrintedPhotoItem> = emptyList(),
    val externalPrints: List<ExternalPrintItem> = emptyList(),
    val foldedQueueCount: Int = 0,
    val showOrderHistory: Boolean = false,
    val showExternalPrintMarkSheet: Boolean = false,
    val externalPrintMarkCandidates: List<LocalAssetGridProjection> = emptyList(),
    @StringRes val errorMessageRes: Int? = null,
    /** The single sheet currently shown, or [PrintSheet.None]. */
    val activeSheet: PrintSheet = PrintSheet.None,
    val selectedBatch: PrintBatch? = null,
    val paymentPayload: PrintPaymentPayload? = null,
    val paymentAddress: MockShippingAddress = MockShippingAddress.default(),
    val isPaymentProcessing: Boolean = false,
    val placedOrder: PrintOrderDto? = null,
    val detailOrder: PrintOrderDto? = null,
    val isCancellingOrder: Boolean = false,
    val assetsById: Map<Long, LocalAssetGridProjection> = emptyMap(),
    val displayAlbums: List<AlbumDto> = emptyList(),
    val derivedSnapshotVersion: Int = 0,
    val mockTitlesByOrder: Map<String, String> = emptyMap(),
    val mockMediaIdsByOrder: Map<String, List<Long>> = emptyMap(),
    val mockSizesByOrder: Map<String, PrintSizeOption> = emptyMap(),
)
