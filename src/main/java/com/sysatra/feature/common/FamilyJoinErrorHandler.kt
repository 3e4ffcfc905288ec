/*
 * Turns a failed family-join attempt into a message for the user. Anything that is not an
 * ApiException gets FAILED.
 */
package com.sysatra.feature.common

import com.sysatra.core.network.ApiException

object FamilyJoinErrorHandler {
    const val ALREADY_IN_FAMILY =
        "你已在其他家庭相册中，暂时无法加入新的家庭。如需更换，请先在「家庭」设置中退出当前家庭。"
    const val FAMILY_CAPACITY_EXCEEDED =
        "该家庭人数已满，暂时无法加入。请联系家庭主人移出成员或升级会员后再邀请。"
    const val RATE_LIMITED = "今日申请次数过多，请明天再试。"
    const val INVALID_CODE = "邀请码无效或已失效，请核对后重试。"
    const val FAILED = "加入失败，请稍后重试。"

    fun message(error: Throwable): String {
        val apiError = error as? ApiException ?: return FAILED
        // The first true flag wins: an error flagged as both already-in-family and
        // capacity-exceeded shows ALREADY_IN_FAMILY. If no flag is set, the result is FAILED.
        return when {
            apiError.isAlreadyInFamily -> ALREADY_IN_FAMILY
            apiError.isFamilyCapacityExceeded -> FAMILY_CAPACITY_EXCEEDED
            apiError.isJoinRequestRateLimited -> RATE_LIMITED
            apiError.isInviteCodeInvalidForJoin -> INVALID_CODE
            else -> FAILED
        }
    }
}
