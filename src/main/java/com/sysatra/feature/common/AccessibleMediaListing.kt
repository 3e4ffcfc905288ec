/*
 * Supplies every media photo item in one synchronous call.
 */
package com.sysatra.feature.common

import com.sysatra.core.model.MediaPhotoItem

interface AccessibleMediaListing {
    fun listAll(): List<MediaPhotoItem>
}
