package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

private val Context.familyOriginalConsentDataStore by preferencesDataStore(name = "sysatra_family_original_consent")

/**
 * Пер-устройственный кэш контракта `FamilyOriginalConsentDto`.
 *
 * Источник правды — сервер; локальный DataStore — лишь первоначальное значение до первого
 * успешного ответа сервера.
 */
@Singleton
class FamilyOriginalConsentStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: SysaTraRepository,
) {
    // The one-slot buffer lets tryEmit hand a change signal to slow collectors without suspending.
    // Further signals arriving while that slot is still full are dropped.
    private val _didChange = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /// Последнее известное значение (по умолчанию переключатель включён). Может быть устаревшим
    /// до первого успешного обращения к серверу.
    private var memoryCached: Boolean = true
    private var diskLoaded: Boolean = false

    /// Эмитит каждый раз, когда [setEnabled]/[refreshFromServer] действительно изменили значение.
    val didChange: SharedFlow<Unit> = _didChange.asSharedFlow()

    /** Текущее закешированное значение (sync). */
    fun cachedEnabled(): Boolean = memoryCached

    /**
     * Однократная (в рамках жизни объекта) загрузка сохранённого значения из DataStore в память.
     */
    suspend fun ensureLoadedFromDisk() {
        if (diskLoaded) return
        // A missing key falls back to true, the same default as memoryCached.
        val stored = context.familyOriginalConsentDataStore.data.first()[FamilyOriginalConsentKeys.enabled] ?: true
        if (diskLoaded) return
        memoryCached = stored
        diskLoaded = true
    }

    /**
     * Обновляет кэш значением с сервера и возвращает его.
     * При ошибке запроса тихо оставляет прежнее значение и возвращает его.
     */
    suspend fun refreshFromServer(): Boolean {
        // Load from disk first, so that cache() compares the server value with the persisted one
        // and not with the in-memory default.
        ensureLoadedFromDisk()
        try {
            val dto = repository.getFamilyOriginalConsent()
            cache(dto.enabled)
            return dto.enabled
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // On any other failure the last known value is returned, and neither memory nor disk is
            // touched.
            return memoryCached
        }
    }

    /** Отправляет новое значение на сервер и кэширует ответ. */
    suspend fun setEnabled(enabled: Boolean) {
        ensureLoadedFromDisk()
        // Failures here are not caught. They reach the caller, and the cached value stays as it
        // was.
        val dto = repository.setFamilyOriginalConsent(enabled)
        cache(dto.enabled)
    }

    private suspend fun cache(value: Boolean) {
        val changed = memoryCached != value
        memoryCached = value
        // Marking the value as loaded stops a later ensureLoadedFromDisk from overwriting the
        // server value with an older disk value.
        diskLoaded = true
        context.familyOriginalConsentDataStore.edit { it[FamilyOriginalConsentKeys.enabled] = value }
        if (changed) {
            _didChange.tryEmit(Unit)
        }
    }
}
