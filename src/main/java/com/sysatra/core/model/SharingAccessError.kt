/*
 * Models the two ways access to a shared album can end, each with its own user-facing message, and
 * turns an HTTP status into one of them through map, which returns null when the status fits
 * neither.
 */
package com.sysatra.core.model

sealed class SharingAccessError {
    data class SharingEnded(val reason: SharingEndedReason) : SharingAccessError()
    data object AlbumDeleted : SharingAccessError()

    val userMessage: String
        get() = when (this) {
            is SharingEnded -> when (reason) {
                SharingEndedReason.PRIVATE -> "该相册已停止共享"
                SharingEndedReason.FAMILY -> "该相册的家庭共享已结束"
                SharingEndedReason.NOT_FRIENDS_SCOPE -> "该相册已停止共享"
            }
            AlbumDeleted -> "该相册已被删除"
        }

    companion object {
        fun map(httpCode: Int, message: String?): SharingAccessError? = when (httpCode) {
            403 -> SharingEnded(SharingEndedReason.PRIVATE)
            404 -> AlbumDeleted
            // A 422 means a friends-scope ending only when the message contains "friends" in any
            // letter case; a null message or any other text gives null, as does every status other
            // than 403, 404 and 422.
            422 -> if (message?.contains("friends", ignoreCase = true) == true) {
                SharingEnded(SharingEndedReason.NOT_FRIENDS_SCOPE)
            } else {
                null
            }
            else -> null
        }
    }
}
