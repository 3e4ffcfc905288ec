/*
 * Grid layouts, each holding the number of images it shows.
 */
package com.sysatra.feature.socialpublish.domain

enum class MomentsGridMode(val imageCount: Int) {
    SINGLE(1),
    QUAD(4),
    NINE(9),
}
