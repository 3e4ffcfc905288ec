/*
 * Keeps a local history of print orders as one JSON array in a Preferences DataStore and turns
 * either that history or a server order list into display groups. recordFromPayment builds a
 * record from the payment details, puts it at the front of the stored list and writes the whole
 * list back through persist. groupedItems reads the list through loadStored.
 * groupedItemsFromOrders uses server orders when there are any and falls back to the stored
 * history otherwise.
 */
package com.sysatra.feature.print

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintPricing
import com.sysatra.core.model.PrintSizeOption
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Declared at top level so the delegate gives a single DataStore for this name, reached through
 * the injected application context.
 */
private val Context.printOrderHistoryDataStore by preferencesDataStore(name = "sysatra_print_order_history")

@Singleton
class PrintOrderHistoryStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Stored JSON with extra fields still decodes, instead of failing and being discarded by
    // loadStored's fallback.
    private val json = Json { ignoreUnknownKeys = true }
    // The whole history lives under this one key, so every change rewrites the full list.
    private val storageKey = stringPreferencesKey("orders_v1")
    // Uses the device locale and time zone as they were when the store was built; the zone is
    // needed to format an Instant.
    private val dateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())

    suspend fun recordFromPayment(
        order: PrintOrderDto,
        albumTitle: String,
        size: PrintSizeOption,
        photoCount: Int,
        memberName: String,
    ) {
        // The total is computed in cents from the photo count and size, then formatted for
        // display.
        val total = PrintPricing.totalCents(photoCount, size)
        val amount = PrintPricing.format(total)
        // Estimated arrival is three days from now
        val estimatedArrival = dateFormatter.format(Instant.now().plusSeconds(72 * 3600))
        val item = StoredPrintOrderHistoryItem(
            id = order.id,
            albumTitle = albumTitle,
            sizeLabel = size.title,
            photoCount = photoCount,
            memberName = memberName,
            amountLabel = amount,
            createdAt = order.createdAt,
            statusRaw = "shipping",
            statusDetail = "预计 $estimatedArrival 到",
            factoryRef = order.printFactoryRef,
        )
        val existing = loadStored()
        // The new record goes first, and any older record with the same id is dropped, so
        // recording order A again over [B, A] gives [A, B].
        persist(listOf(item) + existing.filterNot { it.id == item.id })
    }

    suspend fun groupedItems(): List<OrderHistoryGroup> {
        val stored = loadStored()
        val items = stored.map { record ->
            val date = runCatching { Instant.parse(record.createdAt) }.getOrNull()
            // A createdAt that does not parse as an ISO-8601 instant is shown as the raw string.
            OrderHistoryDisplayItem(
                record.id,
                record.albumTitle,
                date?.let { dateFormatter.format(it) } ?: record.createdAt,
                record.memberName,
                record.amountLabel,
                record.statusDetail,
            )
        }
        // All records share one group; an empty history yields no groups at all.
        return if (items.isEmpty()) emptyList() else listOf(OrderHistoryGroup("全部订单", items))
    }

    suspend fun groupedItemsFromOrders(orders: List<PrintOrderDto>): List<OrderHistoryGroup> {
        // An empty server list means the locally recorded history is shown instead.
        if (orders.isEmpty()) return groupedItems()
        val items = orders.map { order ->
            val stage = PrintOrderStage.fromServerStatus(order.status)
            val date = runCatching { Instant.parse(order.createdAt) }.getOrNull()
            // Gaps in server data fall back to a fixed title, a zero amount, or the raw status
            // when the stage is not recognised.
            OrderHistoryDisplayItem(
                order.id,
                order.printFactoryRef ?: "冲印订单",
                date?.let { dateFormatter.format(it) } ?: order.createdAt,
                "家庭",
                PrintPricing.format(order.amountCents ?: 0),
                stage?.label ?: order.status,
            )
        }
        return listOf(OrderHistoryGroup("全部订单", items))
    }

    private suspend fun loadStored(): List<StoredPrintOrderHistoryItem> {
        val prefs = context.printOrderHistoryDataStore.data.first()
        val raw = prefs[storageKey] ?: return emptyList()
        // Unreadable JSON reads as an empty history, so the next persist overwrites it.
        return runCatching {
            json.decodeFromString<List<StoredPrintOrderHistoryItem>>(raw)
        }.getOrDefault(emptyList())
    }

    private suspend fun persist(items: List<StoredPrintOrderHistoryItem>) {
        context.printOrderHistoryDataStore.edit { prefs ->
            if (items.isEmpty()) {
                prefs.remove(storageKey)
            } else {
                prefs[storageKey] = json.encodeToString(items)
            }
        }
    }
}
