package com.sysatra.feature.wishlist

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.core.datastore.AuthTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 위시리스트 장소의 수동 "다녀옴" 기록을 `(account, poiKey)` 별로 영속 저장한다.
 *
 * 값은 `poiKey → 체크한 시각(epoch ms)` 이다. 이미 기록된 장소를 다시 체크해도 시각을 덮어쓰지 않으므로
 * 장소별로 처음 체크한 시각이 남고, 재방문 누적은 쌓지 않는다.
 *
 * - 저장은 [SharedPreferences] 한 줄(`account → poiKey→epochMs JSON`)이며 `commit()`(동기)으로 쓴다.
 * - [mark]/[unmark] 의 쓰기는 [Dispatchers.IO] 에서 수행한다.
 * - 상태가 바뀔 때 *실제로 쓰기 성공한 뒤* [revision] 만 올린다(UI 가 [visitedAt] 을 다시 읽는 신호).
 *   계정 id 를 알 수 없으면 체크는 무시한다.
 */
@Singleton
class WishlistManualVisitStore @Inject constructor(
    @ApplicationContext context: Context,
    private val tokenStore: AuthTokenStore,
) {
    private val prefs = context.getSharedPreferences("wishlist_manual_visit", Context.MODE_PRIVATE)

    // 한 쓰기 원자열 락 — 계정 전환(load)과 경쟁해 다른 유저의 기록을 쓰지 않게 한다.
    private val mutex = Mutex()

    /** 메모리 미러가 속한 계정 id. */
    private var account: String? = null

    /** 메모리 미러: poiKey → 다녀옴 시각 epoch ms. 조회는 동기, 쓰기는 [mutex] 로 보호한다. */
    @Volatile private var map: Map<String, Long> = emptyMap()

    private val _revision = MutableStateFlow(0)

    /** UI 가 [visitedAt] 을 다시 읽는 신호. 기록/해제가 탐지되면 값이 한 칸 오른다. */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /** 현재 다녀옴이 기록된 poiKey 집합. 로드 전이거나 체크가 없으면 빈 집합. */
    fun currentKeys(): Set<String> = map.keys

    /** [poiKey] 가 다녀옴 기록돼 있으면 그 시각(epoch ms), 아니면 null. */
    fun visitedAt(poiKey: String): Long? {
        // Keys are trimmed the same way as in mark and unmark, so " a" and "a" are the same place.
        val key = poiKey.trim()
        if (key.isEmpty()) return null
        return map[key]
    }

    /**
     * 로그인 계정의 저장분을 읽어 메모리에 싣는다. 계정 id 를 알 수 없으면 아무것도 안 읽는다.
     *
     * 계정 id 해석(토큰)은 [mutex] 밖에서 하고, 계정 전환과 실제 읽기는 [mutex] 안에서 수행해
     * [mark]/[unmark] 의 쓰기와 겹치지 않게 한다.
     */
    suspend fun load() {
        // With no id, the mirror and account from an earlier load stay as they are.
        val id = accountId() ?: return
        mutex.withLock {
            account = id
            map = read(id)
        }
    }

    /**
     * [poiKey] 를 [atMillis](기본 지금) 에 체크했다고 기록한다. 미저장이면 영속 기록 + 메모리 미러를 갱신하고
     * [revision] 을 올려 UI 를 다시 그리게 한다. 이미 기록된 poi 를 다시 체크해도 **처음 다녀온 시각을 보존**하기
     * 위해 아무 일도 하지 않는다(덮어쓰지 않음). 계정을 아직 모르면 쓰지 않는다.
     *
     * @return 실제로 기록이 새로 추가됐으면 true, 이미 기록돼 있어 건드리지 않았거나 계정 미확정으로 거부했으면 false.
     */
    suspend fun mark(poiKey: String, atMillis: Long = System.currentTimeMillis()): Boolean {
        val key = poiKey.trim()
        if (key.isEmpty()) return false
        val changed = mutex.withLock {
            // Before load has run, this falls back to the token's id. The return leaves mark
            // entirely and releases the lock.
            val id = account ?: accountId() ?: return false
            val current = if (account == id) map else withContext(Dispatchers.IO) { read(id) }
            if (current.containsKey(key)) return@withLock false // 이미 다녀옴 — 처음 간 시각을 보존(덮어쓰지 않음)
            val next = current + (key to atMillis)
            // The write runs before the mirror and account change, so a failed commit throws out
            // of the lock with memory and revision untouched.
            withContext(Dispatchers.IO) { write(id, next) }
            // This pins the account when mark or unmark runs before load, so later calls skip the
            // token lookup.
            account = id
            map = next
            true
        }
        // Bumped after the lock is released, and only when the write succeeded.
        if (changed) _revision.update { it + 1 }
        return changed
    }

    /**
     * [poiKey] 의 다녀옴 기록을 푼다(체크 해제). 기록돼 있으면 영속 기록 +
     * 메모리 미러에서 지우고 [revision] 을 올린다. 기록돼 있지 않으면 안 건드린다.
     *
     * @return 실제로 기록을 지웠으면 true, 없거나 계정 미확정으로 거부했으면 false.
     */
    suspend fun unmark(poiKey: String): Boolean {
        val key = poiKey.trim()
        if (key.isEmpty()) return false
        val changed = mutex.withLock {
            val id = account ?: accountId() ?: return false
            val current = map
            if (!current.containsKey(key)) return@withLock false
            val next = current - key
            withContext(Dispatchers.IO) { write(id, next) }
            account = id
            map = next
            true
        }
        if (changed) _revision.update { it + 1 }
        return changed
    }

    /** 로그인 계정 id. 없거나 공백이면 null. */
    private suspend fun accountId(): String? = tokenStore.getUserId()?.trim()?.takeIf { it.isNotEmpty() }

    private fun read(account: String): Map<String, Long> {
        val raw = prefs.getString(account, null) ?: return emptyMap()
        // One malformed entry or a non-numeric value makes the whole account read as empty, not
        // just that entry.
        return runCatching {
            val obj = JSONObject(raw)
            buildMap {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    put(k, obj.getLong(k))
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun write(account: String, visits: Map<String, Long>) {
        // For example, {"a" to 1000, "b" to 2000} is stored as {"a":1000,"b":2000} under the
        // account id.
        val json = JSONObject().apply { visits.forEach { (k, millis) -> put(k, millis) } }.toString()
        // 동기 커밋 — 실패하면 예외로 알린다.
        if (!prefs.edit().putString(account, json).commit()) {
            throw IllegalStateException("wishlist manual visit write failed")
        }
    }
}
