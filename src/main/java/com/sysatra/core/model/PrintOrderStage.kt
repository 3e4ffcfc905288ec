/*
 * Models a print order's life cycle, giving each stage a server status string, a Chinese display
 * label and flags for progress, printed state, cancellability and timeline position.
 * fromServerStatus reverses serverStatus, so parsing and sending status strings both rely on the
 * same eight strings.
 */
package com.sysatra.core.model

/** 高层打印阶段 */
enum class PrintOrderStage {
    Submitted,
    PaymentPending,
    Paid,
    Uploading,
    Printing,
    Shipped,
    Completed,
    Cancelled;

    val serverStatus: String
        get() = when (this) {
            Submitted -> "submitted"
            PaymentPending -> "payment_pending"
            Paid -> "paid"
            Uploading -> "uploading"
            Printing -> "printing"
            Shipped -> "shipped"
            Completed -> "completed"
            Cancelled -> "cancelled"
        }

    val isInProgress: Boolean
        get() = when (this) {
            // Only Completed and Cancelled end an order; every other stage counts as in progress.
            Submitted, PaymentPending, Paid, Uploading, Printing, Shipped -> true
            Completed, Cancelled -> false
        }

    val isPrintedStage: Boolean
        get() = when (this) {
            // True from Printing onward, except Cancelled.
            Printing, Shipped, Completed -> true
            else -> false
        }

    val isPrintingStage: Boolean
        get() = when (this) {
            // True only for the four stages before Printing; Printing itself returns false.
            Submitted, PaymentPending, Paid, Uploading -> true
            else -> false
        }

    /**
     * Each stage in milestones has a milestoneIndex equal to its list position: PaymentPending 0,
     * Uploading 1, Shipped 2, Completed 3. Cancelled shares 0 with Submitted.
     */
    val milestoneIndex: Int
        get() = when (this) {
            Submitted, PaymentPending -> 0
            Paid, Uploading, Printing -> 1
            Shipped -> 2
            Completed -> 3
            Cancelled -> 0
        }

    val label: String
        get() = when (this) {
            Submitted -> "已提交"
            PaymentPending -> "待付款"
            Paid -> "已付款"
            Uploading -> "上传中"
            Printing -> "打印中"
            Shipped -> "已发货"
            Completed -> "已完成"
            Cancelled -> "已取消"
        }

    val isCancellable: Boolean
        get() = when (this) {
            // This is the same set of stages that isPrintingStage accepts.
            Submitted, PaymentPending, Paid, Uploading -> true
            else -> false
        }

    companion object {
        /**
         * Needs an exact, case-sensitive match, so "Paid" or an unknown status gives null.
         */
        fun fromServerStatus(status: String): PrintOrderStage? = when (status) {
            "submitted" -> Submitted
            "payment_pending" -> PaymentPending
            "paid" -> Paid
            "uploading" -> Uploading
            "printing" -> Printing
            "shipped" -> Shipped
            "completed" -> Completed
            "cancelled" -> Cancelled
            else -> null
        }

        val milestones: List<PrintOrderStage> = listOf(PaymentPending, Uploading, Shipped, Completed)
    }
}
