package com.sysatra.app.douyin

/** Last callback payload from Douyin, used to show actionable errors to users. */
data class DouyinShareFailure(
    val errorCode: Int,
    val subErrorCode: Int,
    val errorMsg: String?,
) {
    /** Human-readable message for Toast / UI. */
    fun toUserMessage(): String {
        // Unknown sub codes add no hint, and only the base message is returned.
        val sub = when (subErrorCode) {
            SUB_ERROR_PACKAGE_OR_SCOPE -> "请确认应用包名与抖音开放平台 aweme.share 权限已配置"
            SUB_ERROR_MEDIA_PARSE -> "图片格式或路径无效，请换图后重试"
            SUB_ERROR_NETWORK -> "网络异常，请检查网络后重试"
            SUB_ERROR_USER_CANCEL -> "已取消分享"
            else -> null
        }
        // Example: blank errorMsg with subErrorCode 20005 gives "抖音分享失败（图片格式或路径无效，请换图后重试）".
        val base = errorMsg?.takeIf { it.isNotBlank() } ?: "抖音分享失败"
        return if (sub != null) "$base（$sub）" else base
    }

    private companion object {
        // Douyin share sub error codes.
        const val SUB_ERROR_PACKAGE_OR_SCOPE = 20003
        const val SUB_ERROR_MEDIA_PARSE = 20005
        const val SUB_ERROR_NETWORK = 20006
        const val SUB_ERROR_USER_CANCEL = 20013
    }
}
