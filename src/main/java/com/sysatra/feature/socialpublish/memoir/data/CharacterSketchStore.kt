/*
 * Keeps a bounded history of text sketches in the database. save trims the text, stores it as a
 * new version under a random UUID, and then prunes older rows so at most MAX_VERSION_COUNT remain.
 * The readers return the full list, the newest entry, or whether any entry exists.
 */
package com.sysatra.feature.socialpublish.memoir.data

import com.sysatra.core.database.CharacterSketchDao
import com.sysatra.core.database.CharacterSketchEntity
import com.sysatra.core.database.SysaTraDatabase
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CharacterSketchStore @Inject constructor(
    database: SysaTraDatabase
) {
    private val dao: CharacterSketchDao = database.characterSketchDao()

    suspend fun versions(): List<CharacterSketchEntity> = dao.getAllNewestFirst()

    suspend fun latest(): CharacterSketchEntity? = dao.getLatest()

    suspend fun hasGenerated(): Boolean = dao.count() > 0

    suspend fun save(
        sketchText: String,
        createdAtMillis: Long = System.currentTimeMillis()
    ): CharacterSketchEntity? {
        val trimmed = sketchText.trim()
        // Blank or whitespace-only input stores nothing and returns null, so callers can read null
        // as not saved.
        if (trimmed.isEmpty()) return null
        val entity = CharacterSketchEntity(
            id = UUID.randomUUID().toString(),
            sketchText = trimmed,
            createdAtMillis = createdAtMillis
        )
        dao.insert(entity)
        // Pruning runs after the insert, so with ten rows stored the eleventh save briefly makes
        // eleven and then deletes whatever getAllNewestFirst lists last.
        trimExcess()
        return entity
    }

    // Keeps only the newest MAX_VERSION_COUNT sketches.
    private suspend fun trimExcess() {
        val all = dao.getAllNewestFirst()
        if (all.size <= MAX_VERSION_COUNT) return
        all.drop(MAX_VERSION_COUNT).forEach { dao.deleteById(it.id) }
    }

    companion object {
        const val MAX_VERSION_COUNT: Int = 10
    }
}
