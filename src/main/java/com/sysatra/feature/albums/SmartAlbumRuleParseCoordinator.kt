/*
 * Turns a free-text smart album description into a resolved rule. Blank or unparseable text fails
 * early, and the parsed rule is then resolved against the database. A description containing "周岁"
 * fails if resolution left no "date.after" condition. Otherwise the rule, suggested title and
 * summary lines are returned.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.model.SmartAlbumRule

/** Parses a free-text description into a resolved smart album rule. */
object SmartAlbumRuleParseCoordinator {
    suspend fun parse(
        description: String,
        namedPersons: List<String>,
        database: SysaTraDatabase
    ): SmartAlbumParseResult {
        // Trimming first makes whitespace-only input fail like empty input, and the parser only
        // ever sees trimmed text.
        val trimmed = description.trim()
        if (trimmed.isEmpty()) {
            return SmartAlbumParseResult.Failure("请用更具体的描述，例如地点或时间")
        }
        val parsed = SmartAlbumRuleParser.parse(trimmed, namedPersons)
            ?: return SmartAlbumParseResult.Failure("请用更具体的描述，例如地点或时间")
        // Resolution must run before the birthday check, because that check looks for a
        // "date.after" condition that resolution may add.
        val rule = SmartAlbumRuleCandidateBuilder.resolveIfNeeded(parsed.rule, database)
        babyBirthdayErrorIfUnresolved(trimmed, rule)?.let { return SmartAlbumParseResult.Failure(it) }
        return SmartAlbumParseResult.Success(
            SmartAlbumParseOutcome(
                rule = rule,
                suggestedTitle = parsed.suggestedTitle,
                summaryLines = rule.summaryLineSpecs()
            )
        )
    }

    /** Returns an error message when a birthday description has no resolved "date.after" condition. */
    fun babyBirthdayErrorIfUnresolved(description: String, resolved: SmartAlbumRule): String? {
        if (!description.contains("周岁")) return null
        // Only conditions in allOf are checked.
        val hasResolvedBabyDate = resolved.conditions.allOf.any { it.type == "date.after" }
        return if (hasResolvedBabyDate) null
        else "还没在图库里找到带人脸的「宝宝」照片，请先完成扫描，或在「人物」里添加并命名宝宝"
    }
}
