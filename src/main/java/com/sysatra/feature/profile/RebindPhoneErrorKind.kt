/*
 * Lists the categories that RebindPhoneCopy.mapError can report.
 */
package com.sysatra.feature.profile

enum class RebindPhoneErrorKind { Taken, Same, None, RateLimited, Generic }
