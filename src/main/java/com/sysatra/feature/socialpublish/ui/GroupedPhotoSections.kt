/*
 * Renders an editable outline of an article's photo grouping as Compose UI: a header with a
 * Regroup link, then one column per day section holding its POI groups, and links to add a POI or
 * a day. GroupedPhotoSections walks the sections and hands each group to GroupedPoiBlock, which
 * draws a title row, up to four photo thumbnails and the annotation. Tapping edit or the
 * annotation sets a shared editing state in the parent, which opens one AlertDialog. Every change
 * leaves through the callbacks; the grouping itself is never changed here.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.ArticlePhotoGrouping
import com.sysatra.feature.socialpublish.domain.ArticleSection
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/**
 * Renders the grouping structure as content sections: a header with the Regroup action,
 * one block per day section with its POI groups, and the "Add day" action.
 */
@Composable
fun GroupedPhotoSections(
    grouping: ArticlePhotoGrouping,
    /** Maps a stored photo ref to a loadable image URI. */
    imageUriForRef: (String) -> Uri,
    /** Disables the Regroup action when true. */
    regroupDisabled: Boolean,
    onRegroup: () -> Unit,
    /** Adds a new day section. */
    onAddDay: () -> Unit,
    /** Adds a new POI group to the section with this id. */
    onAddPoi: (sectionId: String) -> Unit,
    onDeletePoi: (groupId: String) -> Unit,
    /** Edits a POI group's annotation text. */
    onAnnotationChange: (sectionId: String, annotation: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the section whose annotation dialog is open; null means no dialog. When a day has no
    // POI children, it holds the day section itself.
    var editing by remember { mutableStateOf<ArticleSection?>(null) }
    // Keeps the text typed in the dialog apart from the section until Done is pressed. onEdit
    // seeds it from the section's current annotation. Cancel or dismiss drops it without calling
    // onAnnotationChange.
    var annotationDraft by remember { mutableStateOf("") }
    // Everything inside this column is laid out with 16dp gaps. The dialog sits outside the column
    // and only appears while editing is non-null.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        // Grouping header + Regroup.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(LongformArticleCopy.groupingTitleRes()),
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
            // When regroupDisabled is true, the click is turned off and the colour is dimmed to
            // 38% alpha, so it looks and acts disabled.
            Text(
                text = stringResource(LongformArticleCopy.groupingRegroupRes()),
                modifier = Modifier.clickable(enabled = !regroupDisabled, onClick = onRegroup),
                color = if (regroupDisabled) SysaTraColors.primary.copy(alpha = 0.38f) else SysaTraColors.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Sections are drawn in list order. Each day's id is captured for its own Add POI link, so
        // every link targets the right section.
        grouping.sections.forEach { day ->
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = day.title,
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A day with no children stands in as its own single group, so its photos and
                // annotation still render. For example, children [A, B] give two blocks, each with
                // a header and delete; no children gives one block built from the day, with
                // neither.
                val poiGroups = if (day.children.isEmpty()) listOf(day) else day.children
                poiGroups.forEach { poi ->
                    // A day without POI children is shown as its own group, without header or delete.
                    val hasChildren = day.children.isNotEmpty()
                    // onEdit loads this group into the shared dialog state. onDelete is passed
                    // only when the block is a real child, so a day standing in for itself cannot
                    // be deleted here.
                    GroupedPoiBlock(
                        section = poi,
                        imageUriForRef = imageUriForRef,
                        showHeader = hasChildren,
                        onEdit = { editing = poi; annotationDraft = poi.annotation },
                        onDelete = if (hasChildren) ({ onDeletePoi(poi.id) }) else null,
                    )
                }
                // Shown under every day, including one with no children, so the first POI can be
                // added.
                Text(
                    text = stringResource(LongformArticleCopy.groupingAddPoiRes()),
                    modifier = Modifier.clickable { onAddPoi(day.id) }.padding(vertical = 4.dp),
                    color = SysaTraColors.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Sits after all day sections and calls onAddDay with no argument.
        Text(
            text = stringResource(LongformArticleCopy.groupingAddDayRes()),
            modifier = Modifier.clickable(onClick = onAddDay).padding(vertical = 4.dp),
            color = SysaTraColors.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Displayed as plain static text; nothing here attaches a handler to it.
        Text(
            text = stringResource(LongformArticleCopy.groupingReorderHintRes()),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Edit a POI group's annotation text.
    editing?.let { section ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(section.title) },
            text = {
                OutlinedTextField(
                    value = annotationDraft,
                    onValueChange = { annotationDraft = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(onClick = { onAnnotationChange(section.id, annotationDraft); editing = null }) { Text(stringResource(R.string.app_done)) }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) { Text(stringResource(R.string.app_cancel)) }
            },
        )
    }
}

/** A POI group: header row (title + edit [+ delete]), photo slice, annotation text. */
@Composable
private fun GroupedPoiBlock(
    section: ArticleSection,
    imageUriForRef: (String) -> Uri,
    showHeader: Boolean,
    onEdit: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    // The title row appears only for real POI children, so a childless day shows only photos and
    // annotation under the day title.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (showHeader) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = section.title,
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
                // Edit opens the same dialog as tapping the annotation text.
                IconButton(onClick = onEdit) {
                    Icon(imageVector = Icons.Filled.Edit, contentDescription = stringResource(R.string.group_edit_annotation), tint = SysaTraColors.textSecondary, modifier = Modifier.size(18.dp))
                }
                // A null onDelete means the delete icon is left out, not shown disabled.
                if (onDelete != null) {
                    IconButton(onClick = onDelete) {
                        Icon(imageVector = Icons.Filled.Delete, contentDescription = stringResource(R.string.group_delete), tint = SysaTraColors.consentRevoke, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
        // Photo slice: up to four photos in rows of two.
        section.refs.take(4).chunked(2).forEach { rowRefs ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // imageUriForRef is called for every displayed ref on each recomposition;
                // AsyncImage loads the result as a square, cropped thumbnail.
                rowRefs.forEach { ref ->
                    AsyncImage(
                        model = imageUriForRef(ref),
                        contentDescription = null,
                        modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // A lone photo in a row gets a weighted spacer so it keeps half the width instead
                // of stretching. For example, three refs chunk into [r1, r2] and [r3], and the
                // second row is r3 plus a spacer.
                if (rowRefs.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // The annotation text opens the editor; an empty annotation shows the "/ " placeholder.
        val annotation = section.annotation.trim()
        // With a header, an empty annotation is hidden because the edit icon still gives access.
        // Without a header, this text is the only way into the editor, so it always shows, using
        // the placeholder when empty.
        if (annotation.isNotEmpty() || !showHeader) {
            // The trimmed text is shown, so an annotation of only spaces counts as empty and shows
            // the placeholder.
            Text(
                text = annotation.ifEmpty { "/ " },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onEdit),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
