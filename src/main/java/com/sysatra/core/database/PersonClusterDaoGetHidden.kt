/*
 * Passes page and size unchanged to the DAO's getHiddenPage query.
 */
package com.sysatra.core.database

private suspend fun PersonClusterDao.getHiddenPageLambda(page: Int, size: Int) =
    getHiddenPage(page, size)
