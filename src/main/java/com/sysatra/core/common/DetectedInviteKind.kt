package com.sysatra.core.common

enum class DetectedInviteKind {
    FamilyPk,
    GroupCg,
    AlbumToken,     // 相册邀请 token。
    Incomplete,     // 长度不够，不可分类。
}
