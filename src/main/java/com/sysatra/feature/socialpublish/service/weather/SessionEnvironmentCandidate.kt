package com.sysatra.feature.socialpublish.service.weather

/**
 * 会话环境候选。
 *
 * 一条候选只有经纬度、拍摄时间这三个字段。
 * Builder 会丢弃坐标缺失、时间缺失、坐标越界或坐标为非有限数的候选。
 */
data class SessionEnvironmentCandidate(
    val latitude: Double?,
    val longitude: Double?,
    val takenAtMillis: Long?,
)
