package com.sysatra.feature.socialpublish.domain

/**
 * 轻量相册分布特征。
 */
data class SocialPublishGroupFeatures(
    val portraitRatio: Double,
    val foodTaggedCount: Int,
    val peopleTaggedCount: Int,
    val maxFaceCount: Int,
    val candidateCount: Int,
)
