package com.sysatra.feature.socialpublish.ui

/** Delivery checklist button geometry. */
internal object SocialDeliveryChecklistLayout {
    /**
     * Raw Int in dp; apply .dp where the button is sized.
     */
    const val OPEN_APP_BUTTON_HEIGHT_DP = 44
}
