package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCopy

/**
 * Text beyond 100 characters is dropped. For example, a 130-character paste keeps its first 100.
 */
private fun updateBrief(model: PublishContextEditorViewModel, text: String) {
    model.update { it.copy(brief = text.take(100)) }
}

@Composable
private fun briefPlaceholder(persona: State<PersonaIdentityEditorUi>) {
    val templateId = personaUiOf(persona).sourceTemplateId
    // A persona built from a template shows that template's placeholder; otherwise the generic one
    // is used.
    val placeholder = if (templateId != null) {
        stringResource(StylePersonaTemplateCopy.briefPlaceholderRes(templateId))
    } else {
        stringResource(PublishContextEditorCopy.briefPlaceholderRes())
    }
    SocialPublishPlaceholderText(placeholder, style = PublishContextEditorUiSpec.bodyTextStyle)
}

@Composable
private fun Examples(
    model: PublishContextEditorViewModel,
    profile: State<PublishContextProfile>,
    persona: State<PersonaIdentityEditorUi>,
) {
    PublishContextEditorSection(stringResource(PublishContextEditorCopy.examplesSectionRes())) {
        val resources = LocalContext.current.resources
        val personaState = personaUiOf(persona)
        PublishContextStyleExamplesEditor(
            profile = profileOf(profile),
            sourcePersonaTemplateId = personaState.sourceTemplateId,
            onChange = remember(model) { model::updateStyleExamples },
        )
        SectionFooter(
            text = PublishContextEditorCopy.examplesFooter(resources, 3),
        )
    }
}

@Composable
private fun Products(
    model: PublishContextEditorViewModel,
    profile: State<PublishContextProfile>,
    productPhotoIndex: MutableState<Int?>,
) {
    PublishContextEditorSection(stringResource(PublishContextEditorCopy.productsSectionRes())) {
        val resources = LocalContext.current.resources
        profileOf(profile).products.forEachIndexed { index, product ->
            val onNameChange = remember(index, product, model, profile) {
                { text: String ->
                    val updated = profileOf(profile).products.toMutableList()
                    // The list is read from profile when the callback runs, not when it is
                    // remembered, so edits made to other products since then are kept. Names over
                    // 30 characters are cut, not trimmed.
                    updated[index] = product.copy(name = text.take(30))
                    model.update { it.copy(products = updated) }
                }
            }
            val onDesc = remember(index, product, model, profile) {
                { text: String ->
                    val updated = profileOf(profile).products.toMutableList()
                    // Trimming comes first, so a blank description is stored as null rather than
                    // an empty string. For example, "  mug  " becomes "mug", and only the first 60
                    // characters of the trimmed text are kept.
                    val desc = text.trim().takeIf(String::isNotEmpty)
                        ?.take(60)
                    updated[index] = product.copy(description = desc)
                    model.update { it.copy(products = updated) }
                }
            }
            // This callback is not keyed on product, so it removes whatever entry sits at this
            // index when tapped. Later products then shift down by one index.
            val onDelete = remember(index, model, profile) {
                {
                    val updated = profileOf(profile).products.toMutableList()
                    updated.removeAt(index)
                    model.update { it.copy(products = updated) }
                }
            }
            // Marks which product the photo picker result belongs to.
            val onPick = remember(index) { { setProductIndex(productPhotoIndex, index) } }
            val onDeletePhoto = remember(index, model) {
                { photoId: String -> model.removeProductPhoto(index, photoId) }
            }
            ProductEditorCard(
                item = product,
                onNameChange = onNameChange,
                onDescriptionChange = onDesc,
                onDelete = onDelete,
                onPickPhoto = onPick,
                onRemovePhoto = onDeletePhoto,
            )
        }
        // The add button disappears once there are 5 products. The footer below is given the same
        // limit, so change both together.
        if (profileOf(profile).products.size < 5) {
            TextButton(
                onClick = remember(model) { { model.update(::addProduct) } },
            ) { Text(stringResource(R.string.routine_add_product)) }
        }
        SectionFooter(
            text = PublishContextEditorCopy.productsFooter(resources, 5),
        )
    }
}
