package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 已选商品上下文。
 *
 * Fields:
 * - `name` – 商品名
 * - `description` – 商品简短描述（可选）
 * - `isHero` – 是否为 hero 商品
 */
@Serializable
data class SelectedProductContext(
    val name: String,
    val description: String? = null,
    @SerialName("is_hero") val isHero: Boolean = false,
)
