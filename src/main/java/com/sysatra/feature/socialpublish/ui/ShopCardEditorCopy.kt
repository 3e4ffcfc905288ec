/*
 * Supplies string resource ids for the shop card editor. They cover the title, the business fields
 * (name, category, atmosphere, highlights, call to action), the product list with its name,
 * description and price fields, and the confirm, cancel and delete actions. Each accessor only
 * returns an R.string id, so callers resolve the text against the current locale themselves.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

object ShopCardEditorCopy {
  @StringRes
  fun titleRes(): Int = R.string.social_shop_card_editor_title

  @StringRes
  fun businessNameRes(): Int = R.string.social_shop_card_editor_business_name

  @StringRes
  fun categoryRes(): Int = R.string.social_shop_card_editor_category

  @StringRes
  fun atmosphereRes(): Int = R.string.social_shop_card_editor_atmosphere

  @StringRes
  fun highlightsRes(): Int = R.string.social_shop_card_editor_highlights

  @StringRes
  fun ctaRes(): Int = R.string.social_shop_card_editor_cta

  @StringRes
  fun productsRes(): Int = R.string.social_shop_card_editor_products

  @StringRes
  fun addProductRes(): Int = R.string.social_shop_card_editor_add_product

  @StringRes
  fun productNameRes(): Int = R.string.social_shop_card_editor_product_name

  @StringRes
  fun productDescRes(): Int = R.string.social_shop_card_editor_product_desc

  @StringRes
  fun productPriceRes(): Int = R.string.social_shop_card_editor_product_price

  @StringRes
  fun confirmRes(): Int = R.string.social_shop_card_editor_confirm

  @StringRes
  fun cancelRes(): Int = R.string.social_shop_card_editor_cancel

  @StringRes
  fun deleteRes(): Int = R.string.social_shop_card_editor_delete
}
