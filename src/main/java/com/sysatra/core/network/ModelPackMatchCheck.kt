package com.sysatra.core.network

object ModelPackMatchCheck {
    // A goal is covered by a pack whose android-tflite models match every resource
    // the goal needs on all four version fields. Trusted packs are checked first.
    fun classify(
        goal: ModelPackGoal,
        trusted: List<ModelPack>,
        untrusted: List<ModelPack>,
    ): ModelPackMatch {
        val resources = ModelPackResources.forGoal(goal)
        // Order matters: a goal covered by both trusted and untrusted packs reports Available.
        if (trusted.any { packCovers(resources, it) }) return ModelPackMatch.Available
        if (untrusted.any { packCovers(resources, it) }) return ModelPackMatch.Untrusted
        return ModelPackMatch.Missing
    }

    private fun packCovers(resources: List<ModelResource>, pack: ModelPack): Boolean {
        // Packs for other platforms or formats never count, even with matching models.
        if (pack.platform != "android" || pack.format != "tflite") return false
        return resources.all { resource ->
            pack.models.any { it.matches(resource) }
        }
    }
}
