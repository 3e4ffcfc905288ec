package com.sysatra.core.network

object ModelDownloadOrder {
    fun automatic(
        primary: ModelPackGoal?,
        people: Boolean,
        photos: Boolean,
    ): List<ModelPackGoal> =
        when {
            // Primary goes first (People if null); the other goal always follows, so none repeats.
            people && photos ->
                listOf(
                    primary ?: ModelPackGoal.People,
                    if ((primary ?: ModelPackGoal.People) == ModelPackGoal.People) {
                        ModelPackGoal.Photos
                    } else {
                        ModelPackGoal.People
                    },
                )

            // Primary is ignored when only one flag is set.
            people -> listOf(ModelPackGoal.People)
            photos -> listOf(ModelPackGoal.Photos)
            else -> emptyList()
        }

    fun plan(
        order: List<ModelPackGoal>,
        packs: List<ModelPack>,
        installed: Set<String>,
    ): ModelFetchPlan {
        val files = mutableListOf<ModelPackFile>()
        val missing = mutableListOf<ModelPackGoal>()
        order.forEach { goal ->
            val resources = ModelPackResources.forGoal(goal)
            val missingResources = resources.filterNot { it.relativePath in installed }
            // A fully installed goal adds nothing, not even to missing.
            if (missingResources.isEmpty()) return@forEach
            // The chosen pack has to provide every resource of the goal, installed or not.
            val pack =
                packs.firstOrNull { candidate ->
                    resources.all { resource ->
                        candidate.models.any { model -> model.matches(resource) }
                    }
                }
            // No pack covers the whole goal, so it is reported and never fetched partially.
            if (pack == null) {
                missing += goal
            } else {
                // A resource without a same-path file in the pack is silently dropped.
                missingResources.forEach { resource ->
                    pack.files
                        .firstOrNull { it.path == resource.relativePath }
                        ?.let { files += it }
                }
            }
        }
        return ModelFetchPlan(files = files, missingGoals = missing)
    }
}
