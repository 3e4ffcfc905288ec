package com.sysatra.feature.timeline

/** Forwards a selected person to [PhotoInfoViewModel.openNaming]. */
private class PhotoInfoSheetOpenNaming(
    private val viewModel: PhotoInfoViewModel,
) : (PhotoPersonItem) -> Unit {
    /**
     * Passes every selected person straight to openNaming, unfiltered.
     */
    override fun invoke(person: PhotoPersonItem) {
        viewModel.openNaming(person)
    }
}
