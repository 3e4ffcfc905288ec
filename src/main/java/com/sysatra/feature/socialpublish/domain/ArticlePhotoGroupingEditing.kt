/*
 * Treats sections as a two-level tree, with top-level days whose children are points of interest,
 * and each edit matches sections by id at the level it targets.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * Pure functions that apply user edits to an [ArticlePhotoGrouping] and return
 * the edited copy. Only the section tree changes; the other fields are kept.
 */
object ArticlePhotoGroupingEditing {
    fun addDay(grouping: ArticlePhotoGrouping): ArticlePhotoGrouping {
        val newDay = ArticleSection(
            title = "Day ${grouping.sections.size + 1}",
        )
        return grouping.copy(
            sections = grouping.sections + newDay,
        )
    }

    fun addPoi(grouping: ArticlePhotoGrouping, dayId: String): ArticlePhotoGrouping {
        // An unknown dayId matches no section, so every section is kept unchanged.
        val newSections = grouping.sections.map { s ->
            if (s.id != dayId) s
            else s.copy(
                children = s.children + ArticleSection(title = "地点 ${s.children.size + 1}"),
            )
        }
        return grouping.copy(
            sections = newSections,
        )
    }

    fun deleteDay(grouping: ArticlePhotoGrouping, dayId: String): ArticlePhotoGrouping =
        grouping.copy(
            sections = grouping.sections.filterNot { it.id == dayId },
        )

    fun deletePoi(grouping: ArticlePhotoGrouping, poiId: String): ArticlePhotoGrouping =
        grouping.copy(
            sections = grouping.sections.map { s ->
                s.copy(children = s.children.filterNot { it.id == poiId })
            },
        )

    fun updateAnnotation(
        grouping: ArticlePhotoGrouping,
        sectionId: String,
        text: String,
    ): ArticlePhotoGrouping {
        fun patch(s: ArticleSection): ArticleSection =
            if (s.id != sectionId) s else s.copy(
                annotation = text,
                annotationSource = AnnotationSource.USER_EDITED,
            )
        return grouping.copy(
            sections = grouping.sections.map { day ->
                if (day.id == sectionId) patch(day)
                else day.copy(children = day.children.map(::patch))
            },
        )
    }
}
