package com.sysatra.core.network

/**
 * Files keep goal order; missingGoals lists goals no pack fully covers.
 */
data class ModelFetchPlan(
    val files: List<ModelPackFile>,
    val missingGoals: List<ModelPackGoal>,
)
