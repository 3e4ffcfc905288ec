package com.sysatra.feature.socialpublish.domain

/**
 * 样本/再来一组 配额与积分配置，集中放在一处。
 */
object QuestionnaireSampleQuota {
    /** 单次会话样本条数上限。 */
    const val MAX_SAMPLES_PER_SESSION = 3

    /** 单次会话"再来一组"上限。 */
    const val MAX_REGENERATIONS_PER_SESSION = 2

    /** 每次会话的积分消耗。 */
    const val CREDIT_COST_PER_SESSION = 1

    /** 免费冷却周期（天）。 */
    const val FREE_COOLDOWN_DAYS = 10
}
