package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tom tat khan gia cua mot album: chia se voi gia dinh, so nhom tuy chinh, so ban be va
 * tong so nguoi. */
@Serializable
data class AlbumAudienceSummary(
    // `@SerialName` de khop wire snake_case; identifier Kotlin camelCase khong tu chuyen.
    @SerialName("shared_with_family") val sharedWithFamily: Boolean = false,
    @SerialName("custom_group_count") val customGroupCount: Int = 0,
    @SerialName("friend_count") val friendCount: Int = 0,
    @SerialName("total_people") val totalPeople: Int = 0,
) {
    /** So kieu khan gia dang co (gia dinh, nhom tuy chinh, ban be). */
    val audienceTypeCount: Int
        get() = (if (sharedWithFamily) 1 else 0) + (if (customGroupCount > 0) 1 else 0) +
            (if (friendCount > 0) 1 else 0)

    /** Album co it nhat mot kieu khan gia. */
    val hasAudience: Boolean get() = audienceTypeCount > 0
}
