/*
 * Holds a process-wide flag for the first content analysis scan; noteInitialAnalysisScanReady sets
 * it once, and permitsEnhancementModels reads it to gate enhancement models.
 */
package com.sysatra.feature.common

/**
 * 进程内记录是否已完成首次内容分析扫描；完成后才允许增强模型运行。
 */
object LibraryIndexScanRuntime {
    @Volatile
    private var initialAnalysisComplete = false

    var hasCompletedInitialAnalysisScan: Boolean
        get() = initialAnalysisComplete
        set(value) {
            initialAnalysisComplete = value
        }

    /**
     * @return 是否发生「false -> true」跃迁。
     */
    fun noteInitialAnalysisScanReady(contentReady: Boolean): Boolean {
        // Locking makes the check and the set one step, so when several callers race, only one of
        // them gets true.
        synchronized(this) {
            if (!contentReady || initialAnalysisComplete) return false
            initialAnalysisComplete = true
            return true
        }
    }

    fun permitsEnhancementModels(): Boolean = initialAnalysisComplete

    /** 单测用：重置进程内标志。 */
    fun resetForTests() {
        initialAnalysisComplete = false
    }
}
