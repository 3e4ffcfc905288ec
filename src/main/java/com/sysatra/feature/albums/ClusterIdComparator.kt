/*
 * Orders person cluster catalog rows by clusterId, ascending, through compareValues.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.PersonClusterCatalogRow

class ClusterIdComparator : Comparator<PersonClusterCatalogRow> {
    override fun compare(a: PersonClusterCatalogRow, b: PersonClusterCatalogRow) =
        compareValues(a.clusterId, b.clusterId)
}
