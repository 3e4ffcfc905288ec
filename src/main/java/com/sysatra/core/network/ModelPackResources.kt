/*
 * Fixed catalog of the resources each goal needs. A pack covers a goal only when, for every
 * resource forGoal returns, it lists a model equal on all four identifiers.
 */
package com.sysatra.core.network

object ModelPackResources {
    /**
     * relativePath is not compared by matches; changing any version string here stops existing packs
     * matching.
     */
    val sface = ModelResource(
        modelId = "sface0204",
        semanticVersion = "sface-2021dec-fp32",
        resourceVersion = "opencv-zoo-sface-tflite-fp32-v1",
        interfaceVersion = "rgb112-nhwc-128-v1",
        relativePath = "sface0204/sface0204.tflite",
    )

    /**
     * Shares semanticVersion with clipText, yet each is matched on its own, so a Photos pack must
     * list both.
     */
    val clipImage = ModelResource(
        modelId = "cnclip_image_v1",
        semanticVersion = "cnclip_vitl_v1",
        resourceVersion = "cnclip-image-tflite-int8-v1",
        interfaceVersion = "rgb224-nhwc-768-v1",
        relativePath = "cnclip_image_v1/cnclip_image_v1.tflite",
    )

    val clipText = ModelResource(
        modelId = "cnclip_text_zh_v1",
        semanticVersion = "cnclip_vitl_v1",
        resourceVersion = "cnclip-text-tflite-int8-v1",
        interfaceVersion = "zh-token52-768-v1",
        relativePath = "cnclip_text_zh_v1/cnclip_text_zh_v1.tflite",
    )

    /**
     * Exhaustive when: a new ModelPackGoal value will not compile until it gets a resource list
     * here.
     */
    fun forGoal(goal: ModelPackGoal): List<ModelResource> = when (goal) {
        ModelPackGoal.People -> listOf(sface)
        ModelPackGoal.Photos -> listOf(clipImage, clipText)
    }
}
