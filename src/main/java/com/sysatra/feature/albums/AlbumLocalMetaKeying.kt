/*
 * Builds the per-user, per-album key scope "userId__albumId" and the rule preference name built
 * from it.
 */
package com.sysatra.feature.albums

/** 按用户与相册划分的本地元数据键。 */
internal object AlbumLocalMetaKeying {

    fun metaScope(userId: String, albumId: String): String = "${userId}__$albumId"

    fun rulePreferenceName(userId: String, albumId: String): String =
        "rule_${metaScope(userId, albumId)}"
}
