/*
 * Persists a single pending payment in a Preferences DataStore: save writes all four fields, read
 * rebuilds a PendingPayment only if an order number is stored, and clear empties the store.
 */
package com.sysatra.feature.billing

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * The file-level delegate keeps one DataStore instance per process for this file name.
 */
private val Context.pendingPaymentDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "billing_pending_payment",
)

/**
 * 持久化"待确认"订单（订单号、金额、渠道、类型），没有订单号时视为无待确认订单。
 */
@Singleton
class PendingPaymentStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val orderNoKey = stringPreferencesKey("order_no")
    private val amountKey = intPreferencesKey("amount_fen")
    private val channelKey = stringPreferencesKey("channel")
    private val kindKey = stringPreferencesKey("kind")

    suspend fun save(orderNo: String, amountFen: Int, channel: String, kind: String) {
        // One transactional edit writes all four keys together, and a later save overwrites the
        // earlier order.
        context.pendingPaymentDataStore.edit { prefs ->
            prefs[orderNoKey] = orderNo
            prefs[amountKey] = amountFen
            prefs[channelKey] = channel
            prefs[kindKey] = kind
        }
    }

    suspend fun read(): PendingPayment? {
        val prefs = context.pendingPaymentDataStore.data.first()
        // No order number means nothing is pending; a missing amount, channel or kind falls back
        // to 0 or an empty string.
        val orderNo = prefs[orderNoKey] ?: return null
        return PendingPayment(
            orderNo = orderNo,
            amountFen = prefs[amountKey] ?: 0,
            channel = prefs[channelKey].orEmpty(),
            kind = prefs[kindKey].orEmpty(),
        )
    }

    suspend fun clear() {
        // Removes every key, so a following read returns null.
        context.pendingPaymentDataStore.edit { it.clear() }
    }
}
