/*
 * Declares a singleton object that holds no members or state.
 */
package com.sysatra.feature.profile

object FamilyOriginalConsentCopy
