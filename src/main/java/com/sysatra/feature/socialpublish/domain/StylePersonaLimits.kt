/*
 * Fixed limits the client checks for style persona fields, the persona count per user and product
 * selections.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 文案风格模板字段的客户端校验上限。
 */
object StylePersonaLimits {
    const val MAX_DISPLAY_NAME_CHARS = 20
    const val MAX_BRIEF_CHARS = 200
    const val MAX_STYLE_EXAMPLES = 5
    const val MAX_PERSONAS_PER_USER = 10

    const val MAX_PRODUCTS = 10

    const val MAX_SHOP_CARD_PRODUCTS = 15
    const val MAX_POST_SELECTED_PRODUCTS = 5
}
