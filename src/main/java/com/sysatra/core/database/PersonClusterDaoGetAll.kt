/*
 * Passes page and size unchanged to the DAO's getAllPage query.
 */
package com.sysatra.core.database

private suspend fun PersonClusterDao.getAllPageLambda(page: Int, size: Int) =
    getAllPage(page, size)
