/*
 * Backs the print screen by rebuilding one PrintUiState on every refresh. Each refresh reconciles
 * orders, reads the local print queue and printed assets, and splits the queue into batches. It
 * then resolves albums and the derived snapshot, and merges server orders with locally stored mock
 * orders. If the server calls throw, the state is still filled from local data and mock orders,
 * with an error message. The order flow moves the active sheet from Order to Payment to Placed and
 * Detail; startMockPayment needs the payload set by proceedToPayment. The payment, cancel and mark
 * actions all end in refresh, so the state is re-read from storage.
 */
package com.sysatra.feature.print

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.database.PrintMarkService
import com.sysatra.core.database.PrintQueueEntity
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintSizeOption
import com.sysatra.core.model.PrintSource
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.albums.AlbumPrintCounts
import com.sysatra.feature.albums.AlbumsDerivedRefreshScope
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore
import com.sysatra.feature.common.PrintingBadgeStore

import dagger.hilt.android.lifecycle.HiltViewModel

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Screen helpers such as printableAlbums and assetUrisForOrder read the latest uiState value once
 * rather than collecting it, so they reflect whatever the last refresh stored.
 */
@HiltViewModel
class PrintViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val database: SysaTraDatabase,
    private val reconciliationService: PrintOrderReconciliationService,
    private val mockOrderStore: PrintMockOrderStore,
    private val printingBadgeStore: PrintingBadgeStore,
    private val orderHistoryStore: PrintOrderHistoryStore,
    private val authTokenStore: AuthTokenStore,
    private val printMarkService: PrintMarkService,
    private val messageStore: InAppMessageStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
) : ViewModel() {
    /**
     * Every change goes through update with copy, which applies the change atomically to the
     * latest value, so overlapping coroutines do not overwrite each other with a stale copy.
     */
    private val _uiState = MutableStateFlow(PrintUiState())
    val uiState: StateFlow<PrintUiState> = _uiState.asStateFlow()
    /**
     * Kept outside PrintUiState and written both by refresh (from the store) and by
     * loadOrderHistoryGroupsInternal (from server orders), so whichever finishes last decides what
     * is shown.
     */
    private val _orderHistoryGroups = MutableStateFlow<List<OrderHistoryGroup>>(emptyList())
    val orderHistoryGroups: StateFlow<List<OrderHistoryGroup>> = _orderHistoryGroups.asStateFlow()

    /**
     * withZone is required because Instant values are formatted below; a localized date style
     * cannot read date fields from an Instant without a zone and would throw.
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())

    /**
     * The collector is launched before the first refresh and lives until viewModelScope is
     * cancelled, so every postprocessRefresh emission triggers a full refresh.
     */
    init {
        viewModelScope.launch {
            derivedSnapshotStore.postprocessRefresh.collect {
                refresh()
            }
        }
        refresh()
    }

    fun printCounts(album: AlbumDto): AlbumPrintCounts = derivedSnapshotStore.printCounts(album)

    /**
     * Both lists are empty until a refresh has stored displayAlbums; with fullyPrintedAlbums it
     * splits the albums by isFullyPrinted, so each album lands in exactly one of the two.
     */
    fun printableAlbums(): List<AlbumDto> = _uiState.value.displayAlbums.filter { !printCounts(it).isFullyPrinted }

    fun fullyPrintedAlbums(): List<AlbumDto> = _uiState.value.displayAlbums.filter { printCounts(it).isFullyPrinted }

    fun groupCount(album: AlbumDto): Int = derivedSnapshotStore.groupCount(album)

    /**
     * Size of the folded representative list from the last refresh, which can differ from the raw
     * queue length.
     */
    fun foldedQueueCount(): Int = _uiState.value.foldedQueueCount

    /**
     * Each call launches its own coroutine. Local reads and snapshot work run before any server
     * call, so their results are always available to the offline path. isLoading is cleared either
     * by the success update or by applyOfflineState.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessageRes = null) }
            // Reconciliation runs before the queue is read, and its errorRes is carried into the
            // final state on both the success and failure paths.
            val reconcileResult = reconciliationService.reconcile()
            // Only media ids are read, so every entity gets addedAtMillis 0; queue order is the
            // order getAllMediaIds returns.
            val queue = database.printQueueDao().getAllMediaIds().map {
                PrintQueueEntity(mediaId = it, addedAtMillis = 0)
            }
            val printedAssets = database.localAssetDao().getPrintedAssets()
            val assetProjections = database.localAssetDao().getGridProjectionByMediaIdsSafe(
                queue.map { it.mediaId },
            )
            // associateBy keeps the last entry per key, so a printed asset replaces a queue
            // projection with the same mediaId; for example, id 7 in both lists maps to the
            // printedAssets row.
            val assetsById = (assetProjections + printedAssets).associateBy { it.mediaId }
            // Batches and the folded count are both computed from the same id list and map, so
            // they describe the same queue.
            val pendingBatches = PrintBatchSplitter.split(queue.map { it.mediaId }, assetsById)
            val foldedQueueCount = PrintBatchSplitter.foldRepresentatives(queue.map { it.mediaId }, assetsById).size
            // Cached albums are used first and the network only when the cache is empty; an empty
            // result skips recomputing the snapshot.
            val displayAlbums = resolveDisplayAlbums()
            // Recompute the derived snapshot only when it has never been built or has no cached albums.
            val derivedSnapshot = if (displayAlbums.isNotEmpty() &&
                (derivedSnapshotStore.version == 0 || derivedSnapshotStore.cachedAlbums().isEmpty())
            ) {
                // Example: on first launch, version is 0 and five albums come from the network, so
                // a Full, non-forced recompute runs. On a later refresh with cached albums and a
                // non-zero version, the existing snapshot is reused.
                derivedSnapshotStore.recompute(
                    albums = displayAlbums,
                    currentUserId = authTokenStore.getUserId(),
                    force = false,
                    scope = AlbumsDerivedRefreshScope.Full,
                )
            } else {
                derivedSnapshotStore.snapshot()
            }
            // Manually scanned prints are listed separately from prints ordered in the app.
            val printedPhotos = printedAssets.mapNotNull { asset ->
                val printedAt = asset.printedAtMillis ?: return@mapNotNull null
                // Assets without printedAtMillis are dropped from both lists; the rest are split
                // by print source, with ManualScan going only to externalPrintItems.
                if (asset.printSourceRaw == PrintSource.ManualScan.rawValue) return@mapNotNull null
                PrintedPhotoItem(
                    mediaId = asset.mediaId,
                    uri = asset.uri,
                    printedAtMillis = printedAt,
                    dateLabel = dateFormatter.format(Instant.ofEpochMilli(printedAt)),
                )
            }
            val externalPrintItems = printedAssets.mapNotNull { asset ->
                val printedAt = asset.printedAtMillis ?: return@mapNotNull null
                // Exact complement of the source check above, so no printed asset appears in both
                // lists.
                if (asset.printSourceRaw != PrintSource.ManualScan.rawValue) return@mapNotNull null
                ExternalPrintItem(
                    mediaId = asset.mediaId,
                    uri = asset.uri,
                    printedAtMillis = printedAt,
                    dateLabel = dateFormatter.format(Instant.ofEpochMilli(printedAt)),
                )
            }
            // History comes from the store before any network call, so it is filled even when the
            // server fails below.
            _orderHistoryGroups.value = orderHistoryStore.groupedItems()
            // Mock orders are read back from storage, so orders placed before a restart are listed.
            mockOrderStore.load()
            try {
                // If listPrintIntents throws, listPrintOrders is never called and the catch path
                // runs.
                val intents = repository.listPrintIntents()
                val serverOrders = repository.listPrintOrders()
                // Server orders come first; a mock order is appended only if its id is not already
                // on the server.
                val allOrders = mergeOrderLists(serverOrders, mockOrderStore.orders.value)
                // Orders whose status maps to no stage are excluded here; completed orders match
                // the exact Completed server status. An order matching neither filter is not
                // shown.
                val inProgress = allOrders.filter { order ->
                    PrintOrderStage.fromServerStatus(order.status)?.isInProgress == true
                }
                val completed = allOrders.filter { order ->
                    order.status == PrintOrderStage.Completed.serverStatus
                }
                // errorMessageRes is set straight from reconciliation, so a null there clears any
                // earlier error. mockSizesByOrder is reset to empty on every refresh.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        localQueue = queue,
                        pendingBatches = pendingBatches,
                        intents = intents,
                        inProgressOrders = inProgress,
                        completedOrders = completed,
                        printedPhotos = printedPhotos,
                        externalPrints = externalPrintItems,
                        foldedQueueCount = foldedQueueCount,
                        assetsById = assetsById,
                        displayAlbums = displayAlbums,
                        derivedSnapshotVersion = derivedSnapshot.version,
                        mockMediaIdsByOrder = mockOrderStore.mediaIdsByOrder.value,
                        mockSizesByOrder = emptyMap(),
                        errorMessageRes = reconcileResult.errorRes,
                    )
                }
            } catch (error: ApiException) {
                // When loading fails, local queue, batches and printed items are still shown while
                // order lists keep only the mock orders. intents is not in this copy, so it keeps its
                // previous value.
                applyOfflineState(
                    queue,
                    pendingBatches,
                    assetsById,
                    printedPhotos,
                    externalPrintItems,
                    foldedQueueCount,
                    displayAlbums,
                    derivedSnapshot.version,
                    reconcileResult,
                    R.string.print_error_load_failed,
                )
            } catch (_: Exception) {
                // Any other exception is handled the same way as ApiException, so the user sees
                // the same load-failed message.
                applyOfflineState(
                    queue,
                    pendingBatches,
                    assetsById,
                    printedPhotos,
                    externalPrintItems,
                    foldedQueueCount,
                    displayAlbums,
                    derivedSnapshot.version,
                    reconcileResult,
                    R.string.print_error_load_failed,
                )
            }
        }
    }

    /**
     * Fills the state using only mock orders. A reconciliation error takes precedence over
     * errorRes; for example, a null reconcile error with a network failure shows
     * print_error_load_failed.
     */
    private suspend fun applyOfflineState(
        queue: List<PrintQueueEntity>,
        pendingBatches: List<PrintBatch>,
        assetsById: Map<Long, LocalAssetGridProjection>,
        printedPhotos: List<PrintedPhotoItem>,
        externalPrintItems: List<ExternalPrintItem>,
        foldedQueueCount: Int,
        displayAlbums: List<AlbumDto>,
        derivedSnapshotVersion: Int,
        reconcileResult: PrintOrderReconciliationService.Result,
        errorRes: Int?,
    ) {
        val allOrders = mockOrderStore.orders.value
        val inProgress = allOrders.filter { order ->
            PrintOrderStage.fromServerStatus(order.status)?.isInProgress == true
        }
        val completed = allOrders.filter { order ->
            order.status == PrintOrderStage.Completed.serverStatus
        }
        _uiState.update {
            it.copy(
                isLoading = false,
                localQueue = queue,
                pendingBatches = pendingBatches,
                inProgressOrders = inProgress,
                completedOrders = completed,
                printedPhotos = printedPhotos,
                externalPrints = externalPrintItems,
                foldedQueueCount = foldedQueueCount,
                assetsById = assetsById,
                displayAlbums = displayAlbums,
                derivedSnapshotVersion = derivedSnapshotVersion,
                mockMediaIdsByOrder = mockOrderStore.mediaIdsByOrder.value,
                mockSizesByOrder = emptyMap(),
                errorMessageRes = reconcileResult.errorRes ?: errorRes,
            )
        }
    }

    /**
     * History is loaded before the flag is set, so the sheet opens with the freshly loaded groups.
     */
    fun openOrderHistory() {
        viewModelScope.launch {
            loadOrderHistoryGroupsInternal()
            _uiState.update { it.copy(showOrderHistory = true) }
        }
    }

    fun loadOrderHistoryGroups() {
        viewModelScope.launch {
            loadOrderHistoryGroupsInternal()
        }
    }

    private suspend fun loadOrderHistoryGroupsInternal() {
        // Any failure yields an empty list, which falls back to the stored grouped items. Merging
        // with an empty mock list returns the server list unchanged.
        val server = runCatching { repository.listPrintOrders() }.getOrDefault(emptyList())
        val merged = mergeOrderLists(server, emptyList())
        _orderHistoryGroups.value = if (merged.isNotEmpty()) {
            orderHistoryStore.groupedItemsFromOrders(merged)
        } else {
            orderHistoryStore.groupedItems()
        }
    }

    fun dismissOrderHistory() {
        _uiState.update { it.copy(showOrderHistory = false) }
    }

    /**
     * Searches only the orders loaded by the last refresh, in-progress first. An unknown id
     * changes nothing and the history stays open.
     */
    fun openOrderFromHistory(orderId: String) {
        val order = _uiState.value.inProgressOrders.find { it.id == orderId }
            ?: _uiState.value.completedOrders.find { it.id == orderId }
        if (order != null) {
            _uiState.update {
                it.copy(
                    showOrderHistory = false,
                    activeSheet = PrintSheet.Detail,
                    detailOrder = order,
                )
            }
        }
    }

    /**
     * selectedBatch is what proceedToPayment later reads to build the payment payload.
     */
    fun openOrderSheet(batch: PrintBatch) {
        _uiState.update { it.copy(selectedBatch = batch, activeSheet = PrintSheet.Order) }
    }

    /**
     * paymentAddress and showOrderHistory are left as they are.
     */
    fun dismissSheets() {
        _uiState.update {
            it.copy(
                activeSheet = PrintSheet.None,
                selectedBatch = null,
                paymentPayload = null,
                isPaymentProcessing = false,
                placedOrder = null,
                detailOrder = null,
            )
        }
    }

    fun proceedToPayment(size: PrintSizeOption, address: MockShippingAddress) {
        // Without a selected batch the call does nothing and the sheet does not change.
        val batch = _uiState.value.selectedBatch ?: return
        // Ids with no loaded asset or no server fingerprint are dropped, so fingerprintIds can be
        // shorter than mediaIds.
        val serverIds = batch.mediaIds.mapNotNull { mediaId ->
            _uiState.value.assetsById[mediaId]?.serverFingerprintId
        }
        // Example: batch 2 holds ids 10, 11 and 12, and only 10 and 12 have fingerprints. The
        // title counts 3 photos, mediaIds has 3 entries and fingerprintIds has 2.
        val payload = PrintPaymentPayload(
            albumTitle = "批次 ${batch.index} · ${batch.mediaIds.size} 张",
            size = size,
            fingerprintIds = serverIds,
            mediaIds = batch.mediaIds,
            assetUris = batch.assets.map { it.uri },
        )
        _uiState.update {
            it.copy(
                activeSheet = PrintSheet.Payment,
                paymentPayload = payload,
                paymentAddress = address,
            )
        }
    }

    /**
     * selectedBatch is kept, so the order sheet reopens with the same batch.
     */
    fun backToOrderSheet() {
        _uiState.update { it.copy(activeSheet = PrintSheet.Order, paymentPayload = null, isPaymentProcessing = false) }
    }

    /**
     * Shows processing for about 700 ms before marking the order paid, then another 400 ms before
     * the Placed sheet appears.
     */
    fun completeMockPayment(orderId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isPaymentProcessing = true) }
            delay(700)
            val order = mockOrderStore.markPaid(orderId)
            val payload = _uiState.value.paymentPayload
            // History and the delivered message are recorded only when both the payload and the
            // paid order exist. The Placed sheet is shown either way, with placedOrder possibly
            // null.
            if (payload != null && order != null) {
                val displayName = authTokenStore.getDisplayName() ?: "家庭"
                orderHistoryStore.recordFromPayment(
                    order = order,
                    albumTitle = payload.albumTitle,
                    size = payload.size,
                    photoCount = payload.photoCount,
                    memberName = displayName,
                )
                messageStore.appendOrderDelivered(payload.albumTitle)
            }
            delay(400)
            _uiState.update {
                it.copy(
                    isPaymentProcessing = false,
                    activeSheet = PrintSheet.Placed,
                    placedOrder = order,
                )
            }
            // Rebuilds the order lists so the paid order appears under its new status.
            refresh()
        }
    }

    fun openOrderDetail(order: PrintOrderDto) {
        _uiState.update { it.copy(detailOrder = order, activeSheet = PrintSheet.Detail) }
    }

    /**
     * Moves the placed order into detailOrder and clears placedOrder; it does nothing if no order
     * was placed.
     */
    fun viewPlacedOrderProgress() {
        val order = _uiState.value.placedOrder ?: return
        _uiState.update { it.copy(activeSheet = PrintSheet.Detail, detailOrder = order, placedOrder = null) }
    }

    /**
     * Does nothing without a detail order. Otherwise it marks the order cancelled, puts its photos
     * back in the queue, removes them from the printing badge set and refreshes.
     */
    fun cancelDetailOrder() {
        val order = _uiState.value.detailOrder ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isCancellingOrder = true) }
            mockOrderStore.markCancelled(order.id)
            // Media ids come from the mock map stored at the last refresh. An order without an
            // entry yields an empty list, so nothing is re-queued.
            val mediaIds = _uiState.value.mockMediaIdsByOrder[order.id].orEmpty()
            val now = System.currentTimeMillis()
            mediaIds.forEach { id -> database.printQueueDao().insert(PrintQueueEntity(id, now)) }
            // Set difference removes only this order's ids and leaves other printing photos
            // badged.
            printingBadgeStore.setMediaIds(printingBadgeStore.mediaIds.value - mediaIds.toSet())
            _uiState.update { it.copy(isCancellingOrder = false) }
            refresh()
        }
    }

    /**
     * Ids whose asset was not loaded by the last refresh are dropped, so fewer URIs than ids may
     * be returned.
     */
    fun assetUrisForOrder(orderId: String): List<String> {
        val ids = _uiState.value.mockMediaIdsByOrder[orderId].orEmpty()
        return ids.mapNotNull { mediaId -> _uiState.value.assetsById[mediaId]?.uri }
    }

    fun openExternalPrintMarkSheet() {
        viewModelScope.launch {
            // Candidates are loaded before the flag is set, so the sheet opens with its list
            // already filled.
            val candidates = database.localAssetDao().getRecentGridProjection(40)
            _uiState.update { it.copy(showExternalPrintMarkSheet = true, externalPrintMarkCandidates = candidates) }
        }
    }

    fun dismissExternalPrintMarkSheet() {
        _uiState.update { it.copy(showExternalPrintMarkSheet = false, externalPrintMarkCandidates = emptyList()) }
    }

    /**
     * An empty selection returns at once, with no service call and no refresh.
     */
    fun markExternalPrint(mediaIds: List<Long>) {
        if (mediaIds.isEmpty()) return
        viewModelScope.launch {
            printMarkService.markPrintedFromManualScan(mediaIds)
            dismissExternalPrintMarkSheet()
            refresh()
        }
    }

    /**
     * A non-empty album cache always wins over the network.
     */
    private suspend fun resolveDisplayAlbums(): List<AlbumDto> {
        val cached = derivedSnapshotStore.cachedAlbums()
        if (cached.isNotEmpty()) return cached
        return loadDisplayAlbumsFromNetwork()
    }

    /**
     * Family albums come first, and distinctBy keeps the first entry per id. A failure in either
     * call gives an empty list.
     */
    private suspend fun loadDisplayAlbumsFromNetwork(): List<AlbumDto> = runCatching {
        val family = repository.listFamilyAlbums()
        val shared = repository.listSharedAlbums()
        (family + shared).distinctBy { it.id }
    }.getOrDefault(emptyList())

    /**
     * Example: server orders [A, B] and mock orders [B, C] merge to [A, B, C], keeping the
     * server's B.
     */
    private fun mergeOrderLists(server: List<PrintOrderDto>, mock: List<PrintOrderDto>): List<PrintOrderDto> {
        val serverIds = server.map { it.id }.toSet()
        return server + mock.filter { it.id !in serverIds }
    }

    /**
     * Without a payload from proceedToPayment the call does nothing.
     */
    fun startMockPayment() {
        val payload = _uiState.value.paymentPayload ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isPaymentProcessing = true) }
            delay(500)
            val order = mockOrderStore.createPaymentPendingOrder(
                mediaIds = payload.mediaIds,
                fingerprintIds = payload.fingerprintIds,
                size = payload.size,
                title = payload.albumTitle,
            )
            // Mirrors cancelDetailOrder: ordered photos leave the print queue and join the printing
            // badge set.
            database.printQueueDao().deleteBatch(payload.mediaIds)
            // Set union, so ids already badged are not duplicated.
            printingBadgeStore.setMediaIds(printingBadgeStore.mediaIds.value + payload.mediaIds.toSet())
            _uiState.update {
                it.copy(
                    isPaymentProcessing = false,
                )
            }
            // completeMockPayment launches its own coroutine and sets isPaymentProcessing back to
            // true. It still finds paymentPayload set, since nothing here clears it.
            completeMockPayment(order.id)
        }
    }
}
