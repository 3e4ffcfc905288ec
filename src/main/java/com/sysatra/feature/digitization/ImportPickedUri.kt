package com.sysatra.feature.digitization

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 运行导入流程：第一个回调标记裁剪会话已开始，第二个回调在尚无裁剪会话时关闭流程。 */
internal suspend fun importPickedUri(
    context: Context,
    uri: Uri,
    viewModel: DigitizationFlowViewModel,
    navController: NavHostController,
    hasCropSession: MutableState<Boolean>,
    dismissFlow: () -> Unit,
) = runImportPipeline(
    context,
    uri,
    viewModel,
    navController,
    { hasCropSession.value = true },
    { if (!hasCropSession.value) dismissFlow() },
)
