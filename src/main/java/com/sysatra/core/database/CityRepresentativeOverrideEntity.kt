package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 每个城市的多张代表照覆盖。
 */
@Entity(tableName = "city_representative_override")
data class CityRepresentativeOverrideEntity(
    /** 城市键 */
    @PrimaryKey
    @ColumnInfo(name = "city_key") val cityKey: String,
    /** 代表照引用的 JSON 数组 */
    @ColumnInfo(name = "refs_json") val refsJson: String,
)
