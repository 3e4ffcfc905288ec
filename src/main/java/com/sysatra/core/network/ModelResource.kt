package com.sysatra.core.network

/** 一个模型资源文件：模型标识、各版本号与相对路径。 */
data class ModelResource(
    val modelId: String,
    val semanticVersion: String,
    val resourceVersion: String,
    val interfaceVersion: String,
    val relativePath: String,
)
