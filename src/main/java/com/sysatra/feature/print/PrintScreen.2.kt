package com.sysatra.feature.print

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private fun currentIntValue(state: MutableIntState): Int = state.intValue

private fun PrintViewModel.refreshModel() {
    refresh()
}

private fun selectIndex(index: Int, state: MutableIntState) {
    setIntState(state, index)
}

// Each active sheet is shown as a full-width dialog above the print screen content.
@Composable
private fun PrintSheetOverlays(state: PrintUiState, model: PrintViewModel) {
    // Shared by all four dialogs; turning off the platform default width lets each sheet span the
    // full screen width.
    val dialogProperties = DialogProperties(
        usePlatformDefaultWidth = false,
    )

    // A sheet shows only when activeSheet matches and its data is non-null; a matching sheet with
    // null data shows nothing.
    if (state.activeSheet == PrintSheet.Order && state.selectedBatch != null) {
        Dialog(
            onDismissRequest = model::dismissSheets,
            properties = dialogProperties,
        ) {
            PrintOrderSheet(
                batch = state.selectedBatch,
                onPaymentPageClick = model::showPaymentSheet,
                onConfirmPayment = model::confirmPayment,
            )
        }
    }

    if (state.activeSheet == PrintSheet.Payment && state.paymentPayload != null) {
        // Dismissing the payment sheet goes back to the order sheet rather than closing all
        // sheets, the same as its own back action.
        Dialog(
            onDismissRequest = model::backToOrderSheet,
            properties = dialogProperties,
        ) {
            PrintPaymentSheet(
                payload = state.paymentPayload,
                paymentAddress = state.paymentAddress,
                isProcessing = state.isPaymentProcessing,
                onOpenOrderSheet = model::backToOrderSheet,
                onSubmitPayment = model::submitPayment,
            )
        }
    }

    if (state.activeSheet == PrintSheet.Placed && state.placedOrder != null) {
        Dialog(
            onDismissRequest = model::dismissSheets,
            properties = dialogProperties,
        ) {
            PrintOrderPlacedScreen(
                order = state.placedOrder,
                photoCount = state.paymentPayload?.photoCount ?: 0,
                onViewOrders = model::dismissSheets,
                onOpenDetails = model::showDetailSheet,
            )
        }
    }

    if (state.activeSheet == PrintSheet.Detail && state.detailOrder != null) {
        Dialog(
            onDismissRequest = model::dismissSheets,
            properties = dialogProperties,
        ) {
            PrintOrderDetailScreen(
                order = state.detailOrder,
                title = state.mockTitlesByOrder[state.detailOrder.id] ?: "冲印订单",
                assetUris = model.assetUrisForOrder(state.detailOrder.id),
                isCancelling = state.isCancellingOrder,
                onBack = model::dismissSheets,
                onCancel = { model.cancelOrder() },
            )
        }
    }
}
