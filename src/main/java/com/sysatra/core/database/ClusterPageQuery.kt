package com.sysatra.core.database

// Loads one page of the faces assigned to the given cluster.
private class ClusterPageQuery(
    private val dao: PhotoFaceDao,
    private val clusterId: String
) : suspend (Int, Int) -> List<PhotoFaceEntity> {
    /**
     * Matches the (limit, offset) order of the function type; swapping both Ints would still
     * compile.
     */
    override suspend fun invoke(limit: Int, offset: Int): List<PhotoFaceEntity> =
        dao.getByClusterIdPage(clusterId, limit, offset)
}
