/*
 * A null deliver batch id means an editable draft; a non-null id means a published delivery.
 */
package com.sysatra.feature.socialpublish.domain

object SocialDraftEditingPolicy {
    fun isEditableDraft(deliverBatchIdRaw: String?): Boolean = deliverBatchIdRaw == null

    fun isPublishedDelivery(deliverBatchIdRaw: String?): Boolean = deliverBatchIdRaw != null
}
