/*
 * Passes page and size unchanged to the DAO's getVisiblePage query.
 */
package com.sysatra.core.database

private suspend fun PersonClusterDao.getVisiblePageLambda(page: Int, size: Int) =
    getVisiblePage(page, size)
