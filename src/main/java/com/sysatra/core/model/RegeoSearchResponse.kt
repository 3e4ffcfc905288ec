/*
 * Holds an address response decoded with kotlinx.serialization, combining province, city, district
 * and adcode fields with a second set of locality, administrative area, country and county fields.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON missing any key still decodes. The four multiword
 * properties read snake_case keys through SerialName, and the rest use their property names as
 * keys.
 */
@Serializable
data class RegeoSearchResponse(
    /** 省级名称：省/直辖市名称 */
    val province: String? = null,

    /** 市级名称：市/市级行政区名称 */
    val city: String? = null,

    /** 区县级名称：区/县级名称 */
    val district: String? = null,

    /** adcode：行政区代号。 */
    val adcode: String? = null,
    
    /** 完整地址。 */
    @SerialName("formatted_address") val formattedAddress: String? = null,

    /** 城市/县级：市/县级地址内容。 */
    val locality: String? = null,

    /** 省：省地址内容。 */
    @SerialName("administrative_area") val administrativeArea: String? = null,

    /** 国家：国家地址内容。 */
    val country: String? = null,

    /** ISO国家代码。 */
    @SerialName("iso_country_code") val isoCountryCode: String? = null,

    /** 区：区地址内容。 */
    val county: String? = null,

    /** name_language：返回结果语言信息。 */
    @SerialName("name_language") val nameLanguage: String? = null
)
