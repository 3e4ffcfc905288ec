/*
 * Refreshes the memoir hub view model on every library scan progress emission, null included,
 * without reading the value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.common.LibraryScanProgress

import kotlinx.coroutines.flow.FlowCollector

class LibraryScanProgressCollector(private val model: MemoirHubViewModel) : FlowCollector<LibraryScanProgress?> {
    override suspend fun emit(value: LibraryScanProgress?) = model.refresh()
}
