package com.sysatra.feature.socialpublish.domain

// ---------------------------------------------------------------------------
// Grouping extract mapper
// ---------------------------------------------------------------------------

fun LongformGroupingExtractResponse.toExtraction(): LongformGroupingExtraction {
    val sections = grouping.sections.map { it.toArticleSection() }
    // This local shadows the response's grouping, so the sections mapping must run before it;
    // every extracted grouping is marked structure-extracted.
    val grouping = ArticlePhotoGrouping(
        sections = sections,
        isStructureExtracted = true,
        extractionCreditCost = creditCost,
        paidPhotoCap = paidPhotoCap,
    )
    // Credit cost and photo cap appear both here and inside the grouping.
    return LongformGroupingExtraction(
        grouping = grouping,
        creditCost = creditCost,
        remainingCredits = remainingCredits,
        paidPhotoCap = paidPhotoCap,
        groupingAttempts = groupingAttempts,
        maxAttemptsPerTier = maxAttemptsPerTier,
    )
}
