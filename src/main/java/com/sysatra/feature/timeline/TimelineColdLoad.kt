/*
 * Constants that size the staged cold load: the head page and window, memory cache, idle tail
 * appends and prefetch batches.
 */
package com.sysatra.feature.timeline

/**
 * 冷启动分阶段加载参数。
 */
object TimelineColdLoad {

  /** 头页大小。 */
  const val HEAD_PAGE_SIZE: Int = 300

  /** 头窗口上限。 */
  const val HEAD_WINDOW_MAX: Int = 600

  /** 内存 LRU 容量。 */
  const val LRU_CAPACITY: Int = 800

  /** 空闲尾部追加单页大小。 */
  const val TAIL_APPEND_PAGE_SIZE: Int = 200

  /** 空闲尾部追加分页间隔。 */
  const val TAIL_APPEND_INTERVAL_MS: Long = 50

  /** 单次触发最多顺序预取页数。 */
  const val PREFETCH_PAGES_PER_TRIGGER: Int = 48

  /**
   * Photos per prefetch page; with 48 pages per trigger, one trigger fetches up to 9,600.
   */
  const val PREFETCH_PAGE_SIZE: Int = 200
}
