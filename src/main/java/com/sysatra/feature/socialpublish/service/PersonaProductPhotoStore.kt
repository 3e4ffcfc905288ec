/*
 * Stores product reference photos per persona and product name in the database and merges them
 * into a publish profile. attach is the read side: it loads the persona's rows, groups them by
 * trimmed product name and swaps them in as each product's photos. sync is the write side: it
 * deletes stored rows the profile no longer holds and upserts the rest. photosFromMediaIds builds
 * fresh photos from local asset rows, and personaKey gives a null persona id and an empty one the
 * same key.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonaProductPhotoEntity
import com.sysatra.feature.socialpublish.domain.ProductItemPhoto
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 商品参考图库：按 personaId + productName 缓存多张图。
 */
@Singleton
class PersonaProductPhotoStore @Inject constructor(
    private val database: SysaTraDatabase
) {
    suspend fun attach(personaId: String?, profile: PublishContextProfile): PublishContextProfile {
        val dao = database.personaProductPhotoDao()
        val cached = dao.getByPersonaId(personaKey(personaId))
        // With no cached rows, or no products, the profile is returned unchanged, so products keep
        // their own photos.
        if (cached.isEmpty() || profile.products.isEmpty()) return profile

        val uriByMediaId = liveUris(cached.map { it.mediaId })
        val grouped = cached.groupBy { it.productName.trim() }
        return profile.copy(
            products = profile.products.map { product ->
                val rows = grouped[product.name.trim()].orEmpty()
                // Once any rows exist, a product with no rows under its trimmed name ends up with
                // an empty photo list.
                product.copy(
                    photos = rows.map { row ->
                        ProductItemPhoto(
                            id = row.id,
                            mediaId = row.mediaId,
                            uri = uriByMediaId[row.mediaId] ?: row.uri,
                            embeddingBlob = row.embeddingBlob,
                            embeddingModelRaw = row.embeddingModelRaw,
                            createdAtMillis = row.createdAtMillis
                        )
                    }
                )
            }
        )
    }

    suspend fun sync(personaId: String?, profile: PublishContextProfile) {
        val personaKey = personaKey(personaId)
        val dao = database.personaProductPhotoDao()
        val existing = dao.getByPersonaId(personaKey)
        // 以 "商品名|mediaId" 为键，同键后写入者覆盖先写入者
        val desired = LinkedHashMap<String, PersonaProductPhotoEntity>()
        profile.products.forEach { product ->
            val name = product.name.trim()
            if (name.isBlank()) return@forEach
            // Only the first nine photos per product are kept; a twelve-photo product stores nine,
            // and rows for the other three count as obsolete below.
            product.photos.take(9).forEach { photo ->
                desired["$name|${photo.mediaId}"] =
                    PersonaProductPhotoEntity(
                        id = photo.id.ifBlank { UUID.randomUUID().toString() },
                        personaId = personaKey,
                        productName = name,
                        mediaId = photo.mediaId,
                        uri = photo.uri,
                        embeddingBlob = photo.embeddingBlob,
                        embeddingModelRaw = photo.embeddingModelRaw,
                        createdAtMillis = photo.createdAtMillis
                    )
            }
        }

        // Rows are matched on the same trimmed-name and media id key, so rows of blank-named or
        // vanished products are deleted too; an empty profile clears the whole persona.
        val obsolete = existing.filter {
            "${it.productName.trim()}|${it.mediaId}" !in desired
        }.map { it.id }
        if (obsolete.isNotEmpty()) {
            dao.deleteByIds(obsolete)
        }
        if (desired.isNotEmpty()) {
            dao.upsertAll(desired.values.toList())
        }
    }

    suspend fun remapPersonaId(oldId: String, newId: String) {
        if (oldId == newId) return
        database.personaProductPhotoDao().remapPersonaId(oldId, newId)
    }

    suspend fun photosFromMediaIds(mediaIds: List<Long>): List<ProductItemPhoto> {
        if (mediaIds.isEmpty()) return emptyList()
        val assetDao = database.localAssetDao()
        val assets = assetDao.getByMediaIds(mediaIds).associateBy { it.mediaId }
        val now = System.currentTimeMillis()
        // Output follows input order; ids with no asset row are dropped and repeated ids yield
        // repeated photos, all stamped with one timestamp.
        return mediaIds.mapNotNull { mediaId ->
            val asset = assets[mediaId] ?: return@mapNotNull null
            ProductItemPhoto(
                mediaId = mediaId,
                uri = asset.uri,
                embeddingBlob = asset.clipEmbedding,
                embeddingModelRaw = asset.clipEmbedding?.let { "cnclip_vitl_v1" },
                createdAtMillis = now
            )
        }
    }

    private suspend fun liveUris(mediaIds: List<Long>): Map<Long, String> {
        if (mediaIds.isEmpty()) return emptyMap()
        return database.localAssetDao()
            .getByMediaIds(mediaIds)
            .associate { it.mediaId to it.uri }
    }

    companion object {
        fun personaKey(personaId: String?) = personaId.orEmpty()
    }
}
