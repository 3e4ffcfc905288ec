/*
 * Tracks which local ids have an upload in progress as an observable set; begin adds an id, end
 * removes it, and both ignore blank ids.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 进行中的分享照片上传，key=localId。 */
@Singleton
class ShareUploadInflightStore @Inject constructor() {
    private val _localIds = MutableStateFlow<Set<String>>(emptySet())
    val localIds: StateFlow<Set<String>> = _localIds.asStateFlow()

    fun begin(localId: String) {
        if (localId.isBlank()) return
        // This is a set, not a counter: two begin calls followed by one end leave the id absent;
        // update applies each change atomically.
        _localIds.update { it + localId }
    }

    fun end(localId: String) {
        if (localId.isBlank()) return
        _localIds.update { it - localId }
    }
}
