package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.SocialCaptionLayoutStyle

// currentProfile, setPhotoPickerVisible and setPendingProductIndex are declared elsewhere in this file.

private fun PublishContextProfile.addEmptyProduct(): PublishContextProfile =
    copy(products = products + ProductItem(""))

@Composable
private fun LazyItemScope.LayoutSection(
    model: PublishContextEditorViewModel,
    state: State<PublishContextProfile>,
) {
    PublishContextEditorSection(stringResource(PublishContextEditorCopy.layoutSectionRes())) {
        // The selection is read from the current profile on each composition. onSelect replaces
        // only layoutStyle through copy and keeps the other profile fields.
        PublishContextSingleSelectGrid(
            options = SocialCaptionLayoutStyle.entries,
            selected = currentProfile(state).layoutStyle,
            label = { style -> stringResource(PublishContextCopy.layoutStyleRes(style)) },
            onSelect = { style -> model.update { profile -> profile.copy(layoutStyle = style) } },
        )
        SectionFooter(stringResource(PublishContextEditorCopy.layoutFooterRes()))
    }
}

@Composable
private fun LazyItemScope.NamesSection(
    model: PublishContextEditorViewModel,
    state: State<PublishContextProfile>,
) {
    PublishContextEditorSection(stringResource(PublishContextEditorCopy.namesSectionRes())) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(PublishContextEditorCopy.namesToggleRes()),
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                style = PublishContextEditorUiSpec.bodyTextStyle.copy(color = SysaTraColors.textPrimary),
            )
            // The switch has no state of its own. It shows the profile's value, and a toggle only
            // takes effect once model.update writes it back into the profile.
            Switch(
                checked = currentProfile(state).disclosesPeopleNames,
                onCheckedChange = { checked ->
                    model.update { profile ->
                        profile.copy(disclosesPeopleNames = checked)
                    }
                },
                colors =
                    SwitchDefaults.colors(
                        checkedThumbColor = SysaTraColors.surface,
                        checkedTrackColor = SysaTraColors.primary,
                    ),
            )
        }
        Text(
            text = stringResource(PublishContextEditorCopy.namesFooterRes()),
            modifier = Modifier.padding(top = 8.dp),
            color = SysaTraColors.textSecondary,
            style = PublishContextEditorUiSpec.bodyTextStyle,
        )
    }
}

private object PublishContextEditorScreenSingletons {
    /**
     * Held in an object, so this lambda is created once and every PhotoPickerCard passes the same
     * content instance to Surface.
     */
    val photoPickerCardContent: @Composable () -> Unit = {
        SocialPhotoPickerContent(
            titleRes = PublishContextEditorCopy.photoPickerTitleRes(),
            helperRes = PublishContextEditorCopy.photoPickerHelperRes(),
        )
    }
}

@Composable
private fun LazyItemScope.PhotoPickerCard(photoPickerVisible: MutableState<Boolean>) {
    // A tap only sets the picker to visible. It does not choose a product, so any pending product
    // index stays as it was.
    Surface(
        onClick = { photoPickerVisible.showPhotoPicker() },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
        shape = RoundedCornerShape(16.dp),
        color = SysaTraColors.surface,
        shadowElevation = 0.5.dp,
        content = PublishContextEditorScreenSingletons.photoPickerCardContent,
    )
}

private fun MutableState<Boolean>.showPhotoPicker() {
    setPhotoPickerVisible(this, true)
}

private fun MutableState<Boolean>.hidePhotoPicker() {
    setPhotoPickerVisible(this, false)
}

/**
 * Sets the pending index to null, so no product is marked as waiting for photos.
 */
private fun MutableState<Int?>.clearPendingProductIndex() {
    setPendingProductIndex(this, null)
}

// Attaches the picked photos to the product and closes the picker for it.
private fun MutableState<Int?>.addPickedProductPhotos(
    model: PublishContextEditorViewModel,
    index: Int,
    ids: List<String>,
) {
    // The index is passed in, so clearing the pending index afterwards does not change which
    // product gets the photos.
    model.addProductPhotos(index, ids)
    setPendingProductIndex(this, null)
}
