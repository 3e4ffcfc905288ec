/*
 * Keeps mock print orders in a Preferences DataStore as one JSON array under a single key, and
 * mirrors them into three StateFlows: order DTOs, media ids per order id, and titles per order id.
 * Each write path reads the whole stored list, changes it, writes it back, then pushes that same
 * list into the flows. The flows start empty and stay so until load() runs or a write happens, so
 * earlier orders appear only after load().
 */
package com.sysatra.feature.print

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintPricing
import com.sysatra.core.model.PrintSizeOption
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Top-level delegate, so every access in the process gets the same DataStore for this file name.
 */
private val Context.printMockOrderDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_print_mock_orders")

/**
 * 本地 mock 订单存储，订单列表以 JSON 形式保存在 DataStore 中。
 */
@Singleton
class PrintMockOrderStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Lets stored JSON with fields that StoredMockOrder lacks still decode, instead of falling
    // into the empty-list fallback.
    private val json = Json { ignoreUnknownKeys = true }
    // The whole order list lives under this one key, and renaming it makes previously stored
    // orders unreadable here.
    private val storageKey = stringPreferencesKey("mock_orders_v1")

    // These flows are only ever replaced whole from one list, never edited in place.
    private val _orders = MutableStateFlow<List<PrintOrderDto>>(emptyList())
    val orders: StateFlow<List<PrintOrderDto>> = _orders.asStateFlow()

    private val _mediaIdsByOrder = MutableStateFlow<Map<String, List<Long>>>(emptyMap())
    val mediaIdsByOrder: StateFlow<Map<String, List<Long>>> = _mediaIdsByOrder.asStateFlow()

    private val _titlesByOrder = MutableStateFlow<Map<String, String>>(emptyMap())
    val titlesByOrder: StateFlow<Map<String, String>> = _titlesByOrder.asStateFlow()

    // If the stored JSON is missing or fails to decode, all three flows become empty, and with
    // duplicate ids the later entry wins in the two maps.
    suspend fun load() {
        val list = readStored()
        _orders.value = list.map { it.toDto() }
        _mediaIdsByOrder.value = list.associate { it.id to it.mediaIds }
        _titlesByOrder.value = list.associate { it.id to it.title }
    }

    /**
     * 新建待支付订单；title 可随意命名，默认为“冲印订单”。
     */
    suspend fun createPaymentPendingOrder(
        mediaIds: List<Long>,
        fingerprintIds: List<String>,
        size: PrintSizeOption,
        title: String = "冲印订单",
    ): PrintOrderDto {
        // Uses the last six digits of the epoch millis, so ids cycle every 1,000,000 ms; a clock
        // ending in 123456 gives MOCK-123456. If an id repeats, markPaid and markCancelled act on
        // the newest order, since new orders go first and lookup takes the first match.
        val id = "MOCK-${System.currentTimeMillis() % 1_000_000L}"
        val now = Instant.now().toString()
        // The count is mediaIds.size, so duplicate ids are charged separately.
        val amount = PrintPricing.totalCents(mediaIds.size, size, true)
        // printFactoryRef reuses the order id, and createdAt equals updatedAt at creation.
        val stored = StoredMockOrder(
            id = id,
            sku = size.apiSku,
            status = PrintOrderStage.PaymentPending.serverStatus,
            amountCents = amount,
            printFactoryRef = id,
            fingerprintIds = fingerprintIds,
            mediaIds = mediaIds,
            createdAt = now,
            updatedAt = now,
            title = title,
        )
        // Storage and flows are updated before the DTO is returned, so observers already see the
        // new order first.
        persist(stored)
        return stored.toDto()
    }

    /** 将订单标记为已支付；找不到订单时返回 null。 */
    suspend fun markPaid(orderId: String): PrintOrderDto? {
        // Reads storage rather than the flows, so this works even before load() has run.
        val list = readStored().toMutableList()
        val index = list.indexOfFirst { it.id == orderId }
        // An unknown id leaves both storage and flows untouched.
        if (index < 0) return null
        val current = list[index]
        // Only status and updatedAt change, and the current status is not checked, so any stage
        // can become Paid.
        val updated = current.copy(
            status = PrintOrderStage.Paid.serverStatus,
            updatedAt = Instant.now().toString(),
        )
        list[index] = updated
        writeStored(list)
        // Flows change only after the write completes; if edit throws, they keep the previous
        // list.
        refreshFlows(list)
        return updated.toDto()
    }

    /** 将订单标记为已取消；找不到订单时返回 null。 */
    suspend fun markCancelled(orderId: String): PrintOrderDto? {
        // This is the same read-modify-write as markPaid; only the target status differs.
        val list = readStored().toMutableList()
        val index = list.indexOfFirst { it.id == orderId }
        if (index < 0) return null
        val current = list[index]
        val updated = current.copy(
            status = PrintOrderStage.Cancelled.serverStatus,
            updatedAt = Instant.now().toString(),
        )
        list[index] = updated
        writeStored(list)
        refreshFlows(list)
        return updated.toDto()
    }

    private suspend fun persist(order: StoredMockOrder) {
        val list = readStored().toMutableList()
        // Index 0 keeps the stored list and the flows in newest-first order.
        list.add(0, order)
        writeStored(list)
        refreshFlows(list)
    }

    private suspend fun readStored(): List<StoredMockOrder> {
        // first() takes one snapshot of the current preferences, and a missing key means no
        // orders.
        val raw = context.printMockOrderDataStore.data.first()[storageKey] ?: return emptyList()
        // Any decode failure yields an empty list, so the next write replaces the unreadable JSON
        // with only the new data.
        return runCatching {
            json.decodeFromString<List<StoredMockOrder>>(raw)
        }.getOrDefault(emptyList())
    }

    private suspend fun writeStored(list: List<StoredMockOrder>) {
        context.printMockOrderDataStore.edit { prefs ->
            if (list.isEmpty()) {
                // A missing key reads back as an empty list, the same as storing an empty array
                // would.
                prefs.remove(storageKey)
            } else {
                prefs[storageKey] = json.encodeToString(list)
            }
        }
    }

    // Each update ignores the old value and sets the flow to what is derived from list.
    private fun refreshFlows(list: List<StoredMockOrder>) {
        _orders.update { list.map { it.toDto() } }
        _mediaIdsByOrder.update { list.associate { it.id to it.mediaIds } }
        _titlesByOrder.update { list.associate { it.id to it.title } }
    }

    // mediaIds and title are dropped here, so callers get them only through the two map flows
    // keyed by order id.
    private fun StoredMockOrder.toDto(): PrintOrderDto = PrintOrderDto(
        id = id,
        sku = sku,
        status = status,
        amountCents = amountCents,
        printFactoryRef = printFactoryRef,
        fingerprintIds = fingerprintIds,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
}
