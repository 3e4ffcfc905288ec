/*
 * Shows the user's shipping addresses and lets them add, edit, delete or pick a default address,
 * with all data work done by AddressBookViewModel. The view model's state decides what is drawn: a
 * spinner, an empty-state prompt, or a scrolling list of cards. Two screen-local values,
 * editTarget and showCreate, decide whether the bottom-sheet form is open and in which mode. Card
 * actions go to the view model by address id. The form's save hands the edited address (or null)
 * and a request with trimmed fields to saveAddress, then closes the sheet.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraEmptyStateCard
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.model.ShippingAddressDto
import com.sysatra.core.model.ShippingAddressRequest

/**
 * Address book: list + create/edit/delete, each a single inline [Surface] card.
 * A bottom sheet form covers both create and edit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddressBookScreen(
    onNavigateBack: () -> Unit,
    viewModel: AddressBookViewModel = hiltViewModel(),
) {
    // Collecting with the lifecycle means the state flow is only read while the screen is at least
    // STARTED, so updates that arrive in the background are picked up on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // A non-null value opens the sheet in edit mode for that address. It is cleared together with
    // showCreate whenever the sheet closes.
    var editTarget by remember { mutableStateOf<ShippingAddressDto?>(null) }
    // True opens the sheet in create mode. Once the sheet closes it is reset to false, so the next
    // add starts again.
    var showCreate by remember { mutableStateOf(false) }

    // Keyed on Unit, so the refresh runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Scaffold(
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.address_book_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Outlined.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    if (uiState.addresses.isNotEmpty()) {
                        // Only offered when there are addresses. The empty state has its own add
                        // button, so the two add entry points never show at the same time.
                        IconButton(onClick = { showCreate = true }) {
                            Icon(Icons.Outlined.Add, contentDescription = null)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding).background(SysaTraColors.background)) {
            // Branch order matters. With isLoading true and two cached addresses, the first case
            // fails and the list stays visible during a refresh instead of being replaced by the
            // spinner.
            when {
                uiState.isLoading && uiState.addresses.isEmpty() -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                // Reached when the list is empty and no load is running, for example after a
                // refresh that returned nothing.
                uiState.addresses.isEmpty() -> {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        SysaTraEmptyStateCard(
                            icon = "📦",
                            title = stringResource(R.string.address_book_empty_title),
                            message = stringResource(R.string.address_book_empty_message),
                        )
                        Spacer(Modifier.height(16.dp))
                        SysaTraPrimaryButton(
                            modifier = Modifier.padding(horizontal = 48.dp),
                            onClick = { showCreate = true },
                        ) { Text(stringResource(R.string.address_book_add_new)) }
                    }
                }
                else -> {
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                    ) {
                        // Every card is composed eagerly inside a scrolling Column, not lazily.
                        // Each card's callbacks capture their own address, so edit, delete and
                        // set-default act on that row's id.
                        uiState.addresses.forEach { address ->
                            AddressCard(
                                dto = address,
                                onEdit = { editTarget = address },
                                onDelete = { viewModel.deleteAddress(address.id) },
                                onSetDefault = { viewModel.setDefault(address.id) },
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }
            }
            // Composed after the main content inside the same Box, so it draws on top of the list,
            // pinned to the bottom centre. It stays until the view model clears actionFailed.
            if (uiState.actionFailed) {
                Text(
                    text = stringResource(R.string.profile_action_failed),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Bottom sheet shared by create (editTarget == null) and edit.
    if (showCreate || editTarget != null) {
        // editTarget is read when onSave runs, before it is cleared. Clearing it first would send
        // null and turn an edit into a create. isFirstAddress only affects the default flag that a
        // new address starts with.
        AddressEditSheet(
            dto = editTarget,
            isFirstAddress = uiState.addresses.isEmpty(),
            onDismiss = {
                showCreate = false
                editTarget = null
            },
            onSave = { payload ->
                viewModel.saveAddress(editTarget, payload)
                showCreate = false
                editTarget = null
            },
        )
    }
}

/**
 * One address row: name, phone, an optional default badge, the one-line address, then action
 * buttons that just forward to the callbacks the caller supplied.
 */
@Composable
private fun AddressCard(
    dto: ShippingAddressDto,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetDefault: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row {
                Text(
                    text = dto.recipientName,
                    style = MaterialTheme.typography.titleSmall,
                    color = SysaTraColors.textPrimary,
                )
                // The two leading spaces separate the phone from the name within the same Row
                // without a Spacer.
                Text(
                    text = "  ${dto.phone}",
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                // The badge shows only on the address flagged as default.
                if (dto.isDefault) {
                    Text(
                        text = "  ${stringResource(R.string.address_book_default_badge)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.secondaryLight,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
            Text(
                text = dto.oneLine,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(top = 4.dp),
            )
            Row(Modifier.padding(top = 8.dp)) {
                TextButton(onClick = onEdit) { Text(stringResource(R.string.address_book_action_edit)) }
                // Hidden for the current default, so set-default is only offered on addresses that
                // are not already the default.
                if (!dto.isDefault) {
                    TextButton(onClick = onSetDefault) { Text(stringResource(R.string.address_book_action_set_default)) }
                }
                TextButton(onClick = onDelete) { Text(stringResource(R.string.address_book_action_delete)) }
            }
        }
    }
}

/**
 * Form for one address. Every field is local state seeded from dto, and saving builds a request
 * that the caller decides how to submit. The sheet never closes itself: its visibility is
 * controlled entirely by the caller clearing its flags in onDismiss or onSave.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddressEditSheet(
    dto: ShippingAddressDto?,
    isFirstAddress: Boolean,
    onDismiss: () -> Unit,
    onSave: (ShippingAddressRequest) -> Unit,
) {
    // Keying remember on dto resets every field when the target changes, so opening a different
    // address or switching to create does not keep stale text. In create mode all fields start as
    // empty strings.
    var recipientName by remember(dto) { mutableStateOf(dto?.recipientName ?: "") }
    var phone by remember(dto) { mutableStateOf(dto?.phone ?: "") }
    var province by remember(dto) { mutableStateOf(dto?.province ?: "") }
    var city by remember(dto) { mutableStateOf(dto?.city ?: "") }
    var district by remember(dto) { mutableStateOf(dto?.district ?: "") }
    var line1 by remember(dto) { mutableStateOf(dto?.line1 ?: "") }
    var postalCode by remember(dto) { mutableStateOf(dto?.postalCode ?: "") }
    // Edit keeps the address's current flag. Create starts as default only when the list is empty:
    // with 0 addresses this gives true, with 3 addresses it gives false.
    var isDefault by remember(dto) { mutableStateOf(dto?.isDefault ?: isFirstAddress) }

    // Swiping the sheet down or tapping outside it calls onDismiss, which clears both flags in the
    // caller and removes the sheet from composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            // The same null check on dto that picks the mode also picks the title string.
            Text(
                text = stringResource(
                    if (dto == null) R.string.address_book_create_title else R.string.address_book_edit_title,
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(value = recipientName, onValueChange = { recipientName = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.address_book_field_recipient)) })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.address_book_field_phone)) })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = province, onValueChange = { province = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.address_book_field_province)) })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = city, onValueChange = { city = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.address_book_field_city)) })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = district, onValueChange = { district = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.address_book_field_district)) })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = line1, onValueChange = { line1 = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.address_book_field_line1)) })
            Spacer(Modifier.height(16.dp))
            // Each text value is trimmed before it is sent, so "  Haidian " becomes "Haidian". The
            // fields are otherwise used as typed, and a blank field is sent as an empty string.
            SysaTraPrimaryButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    onSave(
                        ShippingAddressRequest(
                            recipientName = recipientName.trim(),
                            phone = phone.trim(),
                            province = province.trim(),
                            city = city.trim(),
                            district = district.trim(),
                            line1 = line1.trim(),
                            postalCode = postalCode.trim(),
                            isDefault = isDefault,
                        ),
                    )
                },
            ) { Text(stringResource(R.string.address_book_action_save)) }
            Spacer(Modifier.height(24.dp))
        }
    }
}
