package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 记忆图作业的计费模式，由 [MemoirJobBillingDecider.entryMode] 在入场时决定。
 */
enum class MemoirJobBillingMode {
    /** 本作业走免费首次生成（入场时首次生成尚未用过） */
    FirstFree,

    /** 本作业按点数计费（入场时首次生成已用过） */
    Paid,
}
