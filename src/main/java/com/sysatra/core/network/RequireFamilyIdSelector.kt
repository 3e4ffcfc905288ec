/*
 * Always returns the explicit family id and ignores the repository one.
 */
package com.sysatra.core.network

private suspend fun selectFamilyId(
    explicitFamilyId: String,
    repositoryFamilyId: String,
): String {
    return explicitFamilyId
}
