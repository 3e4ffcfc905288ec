/*
 * Provides the preferences DataStore, reachable from any Context, where the cellular upload
 * override is persisted.
 */
@file:JvmName("TransferNetworkPolicyKt")

package com.sysatra.feature.common

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.transferNetworkPolicyDataStore by preferencesDataStore(
    name = "sysatra_transfer_network_policy",
)
