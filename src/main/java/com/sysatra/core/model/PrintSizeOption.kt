/*
 * Lists print sizes, each with an API SKU, a Chinese title and a centimetre subtitle. fromApiSku
 * finds an entry by exact SKU and returns null when nothing matches.
 */
package com.sysatra.core.model

enum class PrintSizeOption(val apiSku: String) {
    FourBySix("4x6"),
    FiveBySeven("5x7"),
    SixInch("6inch");

    val title: String
        get() = when (this) {
            FourBySix -> "4 寸"
            FiveBySeven -> "5 寸"
            SixInch -> "6 寸"
        }

    val subtitle: String
        get() = when (this) {
            FourBySix -> "10×15 cm"
            FiveBySeven -> "13×18 cm"
            SixInch -> "15×20 cm"
        }

    companion object {
        fun fromApiSku(sku: String): PrintSizeOption? =
            entries.firstOrNull { it.apiSku == sku }
    }
}
