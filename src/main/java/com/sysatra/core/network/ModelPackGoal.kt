/*
 * Goals a pack can serve; ModelPackResources.forGoal maps each to required models.
 */
package com.sysatra.core.network

enum class ModelPackGoal { People, Photos }
