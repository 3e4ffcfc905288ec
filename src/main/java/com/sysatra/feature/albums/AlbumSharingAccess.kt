package com.sysatra.feature.albums

import com.sysatra.core.model.canManageSharing as coreCanManageSharing
import com.sysatra.core.model.AlbumDto

/** 委托 core 层判断能否管理该相册的共享。 */
fun AlbumDto.canManageSharing(): Boolean = coreCanManageSharing()
