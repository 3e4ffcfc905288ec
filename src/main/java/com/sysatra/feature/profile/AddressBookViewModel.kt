/*
 * Keeps the address book screen's state in one StateFlow and sends create, update, delete and
 * set-default actions to the repository. After each change succeeds, the action calls refresh, so
 * the list is reloaded from the repository instead of being edited locally. If a call fails, the
 * action only sets actionFailed, and the next refresh clears it.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.ShippingAddressDto
import com.sysatra.core.model.ShippingAddressRequest
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AddressBookViewModel @Inject constructor(
    private val repository: SysaTraRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AddressBookUiState())
    val uiState: StateFlow<AddressBookUiState> = _uiState.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // The loading flag is set only while no addresses are held, so a reload keeps the
            // current list on screen; an earlier failure flag is cleared here.
            _uiState.update { it.copy(isLoading = it.addresses.isEmpty(), actionFailed = false) }
            runCatching {
                val list = repository.listAddresses()
                _uiState.update { it.copy(addresses = list, isLoading = false) }
            }.onFailure {
                _uiState.update { it.copy(isLoading = false, actionFailed = true) }
            }
        }
    }

    fun saveAddress(existing: ShippingAddressDto?, request: ShippingAddressRequest) {
        viewModelScope.launch {
            runCatching {
                // A null existing entry means a new address is created; otherwise the update goes
                // to existing.id.
                if (existing == null) repository.createAddress(request)
                else repository.updateAddress(existing.id, request)
                // refresh launches its own coroutine, so a failed reload sets actionFailed inside
                // refresh, not in this onFailure.
                refresh()
            }.onFailure {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    fun deleteAddress(addressId: String) {
        viewModelScope.launch {
            runCatching {
                repository.deleteAddress(addressId)
                refresh()
            }.onFailure {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    fun setDefault(addressId: String) {
        viewModelScope.launch {
            runCatching {
                repository.setDefaultAddress(addressId)
                refresh()
            }.onFailure {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }
}
