/*
 * Holds one restore pack offer for display: its config, pack count, price labels and 2K flag.
 */
package com.sysatra.feature.billing

import com.sysatra.core.model.RestorePackSkuConfigDto

data class RestorePackSkuUi(
    val id: String,
    val spec: RestorePackSkuConfigDto,
    val count: Int,
    val priceLabel: String,
    val unitPriceYuan: String?,
    val is2K: Boolean,
)
