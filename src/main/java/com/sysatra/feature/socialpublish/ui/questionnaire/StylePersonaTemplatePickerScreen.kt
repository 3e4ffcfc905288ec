/*
 * Shows the persona templates from a static catalog in a two-column grid, with a full-width custom
 * entry on the first row. Two remembered states drive a two-step dialog flow. A previewed template
 * can be promoted to a pending one, and a pending template opens a confirmation dialog. Both
 * confirmation choices create the persona through the view model with activate set to true, then
 * pass the result to the caller along with whether editing was chosen. Each grid item receives
 * both states, so it can set either one.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCatalog

/**
 * 人格模板网格：预览一个模板，或用它创建 persona（创建并启用 / 创建后编辑）；"自定义" 走问卷。
 * [onCreated] gets the new persona and whether the user asked to edit it next.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StylePersonaTemplatePickerScreen(
    onNavigateBack: () -> Unit,
    onCustom: () -> Unit,
    onCreated: (persona: StylePersonaEntity, edit: Boolean) -> Unit,
    viewModel: StylePersonaTemplatePickerViewModel = hiltViewModel(),
) {
    // Read straight from the catalog object, not from the view model, and indexed by position in
    // the grid below.
    val templates = StylePersonaTemplateCatalog.all
    // At most one template is pending confirmation at a time, and null means no confirmation
    // dialog. Plain remember keeps this only while the screen stays in composition; it is not
    // saved across configuration changes.
    val pendingTemplate = remember { mutableStateOf<StylePersonaTemplate?>(null) }
    // At most one template is previewed at a time, and null means no preview dialog.
    val previewTemplate = remember { mutableStateOf<StylePersonaTemplate?>(null) }
    // Resources are captured here because templateConfirmTitle builds its text from resources and
    // the template name outside stringResource.
    val resources = LocalContext.current.resources
    Scaffold(
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(QuestionnaireCopy.templatePickerTitleRes())) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Spans every column, so the custom entry sits alone on the first row above the
            // two-column templates.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Only hands control to the caller; nothing is created on this screen for a custom
                // persona.
                TextButton(onClick = onCustom) { Text(stringResource(QuestionnaireCopy.templateCustomRes())) }
            }
            // Items are keyed by template id, so grid state follows each template rather than its
            // position, and duplicate ids in the catalog would make the lazy grid throw.
            // StylePersonaTemplateItem returns item content that is invoked with this grid scope
            // and the index.
            items(templates.size, key = { templates[it].id }) { index ->
                StylePersonaTemplateItem(templates, pendingTemplate, previewTemplate)(this, index)
            }
        }
    }
    // The preview dialog has only a confirm button. Dismissing it clears the preview, while Use
    // clears the preview and sets the pending template in one step, so this path never shows both
    // dialogs together.
    previewTemplate.value?.let { template ->
        AlertDialog(
            onDismissRequest = { previewTemplate.value = null },
            title = { Text(stringResource(QuestionnaireCopy.templatePreviewTitleRes())) },
            text = { Text("${template.emoji} ${template.defaultName}\n${template.outcome}") },
            confirmButton = {
                TextButton(onClick = {
                    previewTemplate.value = null
                    pendingTemplate.value = template
                }) { Text(stringResource(QuestionnaireCopy.templateUseRes())) }
            },
        )
    }
    // create clears the pending template before calling the view model, so the dialog closes at
    // once. Both buttons pass the template's default name, emoji and profile brief, and both
    // activate; they differ only in the edit flag.
    pendingTemplate.value?.let { template ->
        val create: (Boolean) -> Unit = { edit ->
            pendingTemplate.value = null
            viewModel.createFromTemplate(template, template.defaultName, template.emoji, template.profile.brief, activate = true) {
                // onCreated is reached only through this callback, with the persona handed back by
                // the view model and the edit flag chosen by the button.
                onCreated(it, edit)
            }
        }
        // The confirm slot means create and activate (edit false), and the dismiss slot means
        // create and then edit (edit true). Tapping outside only clears the pending template and
        // creates nothing.
        AlertDialog(
            onDismissRequest = { pendingTemplate.value = null },
            title = { Text(QuestionnaireCopy.templateConfirmTitle(resources, template.defaultName)) },
            text = { Text(template.subtitle) },
            confirmButton = {
                TextButton(onClick = { create(false) }) { Text(stringResource(QuestionnaireCopy.templateConfirmCreateAndActivateRes())) }
            },
            dismissButton = {
                TextButton(onClick = { create(true) }) { Text(stringResource(QuestionnaireCopy.templateConfirmCreateAndEditRes())) }
            },
        )
    }
}
