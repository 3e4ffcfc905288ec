/*
 * Looks up the faces recorded for one media item and keeps those whose cluster is among the
 * visible clusters, giving one PhotoPersonItem per cluster with its display name.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import javax.inject.Inject
import javax.inject.Singleton

/** Resolves which visible person clusters appear in a photo, one entry per cluster. */
@Singleton
class PhotoPeopleResolver @Inject constructor(
    database: SysaTraDatabase,
) {
    private val faceDao = database.photoFaceDao()
    private val clusterDao = database.personClusterDao()

    suspend fun peopleInPhoto(mediaId: Long): List<PhotoPersonItem> {
        val faces = faceDao.getByMediaId(mediaId)
        // Skips the cluster query when the photo has no faces.
        if (faces.isEmpty()) return emptyList()
        val clustersById = clusterDao.getVisible().associateBy { it.clusterId }
        // Faces whose cluster is not visible are dropped, and two faces in one cluster yield one
        // item.
        return faces.mapNotNull { face ->
            clustersById[face.clusterId]?.let { cluster ->
                PhotoPersonItem(
                    clusterId = cluster.clusterId,
                    displayName = cluster.displayName,
                )
            }
        }.distinctBy { it.clusterId }
    }
}
