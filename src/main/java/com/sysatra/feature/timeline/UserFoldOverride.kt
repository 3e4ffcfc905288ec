/*
 * Stored user fold choice; fromRaw returns null for a null or unknown string.
 */
package com.sysatra.feature.timeline

internal enum class UserFoldOverride(val raw: String) {
  Keep("keep"),
  Fold("fold"),
  ;

  companion object {
    fun fromRaw(raw: String?): UserFoldOverride? = entries.firstOrNull { it.raw == raw }
  }
}
