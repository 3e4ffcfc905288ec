/*
 * Holds the address book's address list, loading flag and failed-action flag.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.ShippingAddressDto

data class AddressBookUiState(
    val addresses: List<ShippingAddressDto> = emptyList(),
    val isLoading: Boolean = false,
    val actionFailed: Boolean = false,
)
