/*
 * Stateless lookup that says whether an article style supports auto-grouping.
 */
package com.sysatra.feature.socialpublish.domain

object ArticleLayoutTemplateRegistry {

    /**
     * Naming every style with no else branch keeps this when exhaustive, so a newly added style
     * breaks compilation until it is sorted here.
     */
    fun supportsAutoGrouping(style: LongformArticleStyle): Boolean = when (style) {
        LongformArticleStyle.TRAVELOGUE,
        LongformArticleStyle.HIKING_REPORT,
        -> true
        LongformArticleStyle.HOTEL_REVIEW,
        LongformArticleStyle.FLIGHT_REPORT,
        LongformArticleStyle.RESTAURANT_REVIEW,
        LongformArticleStyle.EVENT_REPORT,
        LongformArticleStyle.OTHER,
        -> false
    }
}
