/*
 * Shows a full-screen dialog where the user picks up to maxCount photos from candidates, grouped
 * into sections by capture day and place. The working selection lives in local state, seeded from
 * selected. Each tap in PickerPhotoRow replaces that state through onChange, which updates the
 * counters and checkmarks. Nothing reaches the caller until the bottom button passes the list to
 * onConfirm, so dismissing drops any changes.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.sysatra.core.design.components.SysaTraSelectionCheckmark
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.ui.EnableFullScreenDialogWindowInsets
import com.sysatra.feature.socialpublish.ui.SocialFullScreenDialogScaffold
import com.sysatra.feature.socialpublish.ui.socialFullScreenDialogProperties
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

@Composable
fun MemoirPhotoPickerSheet(
  selected: Set<String>,
  maxCount: Int,
  candidates: List<MemoirGenerationPhotoItem>,
  onConfirm: (List<String>) -> Unit,
  onDismiss: () -> Unit
) {
  // Keyed on selected, so a new set from the caller resets any unconfirmed taps. Later picks are
  // appended, so the list keeps the order in which photos were tapped.
  var current by remember(selected) {
    mutableStateOf(selected.toList())
  }
  // Grouping reruns only when the candidates list changes, not on every selection tap.
  val photosByDay = remember(candidates) { groupPhotosByDay(candidates) }

  Dialog(
    onDismissRequest = onDismiss,
    properties = socialFullScreenDialogProperties()
  ) {
    EnableFullScreenDialogWindowInsets()
    SocialFullScreenDialogScaffold(
      topBar = {
        CenterAlignedTopAppBar(
          title = { Text(stringResource(R.string.memoir_picker_section), fontWeight = FontWeight.SemiBold) },
          navigationIcon = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.memoir_picker_back)) }
          },
          colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = SysaTraColors.background)
        )
      },
      bottomBar = {
        SysaTraPrimaryButton(
          onClick = { onConfirm(current) },
          cornerRadiusPercent = 50
        ) {
          // The label shows the picked count against the limit: with two picked and a limit of
          // five, the format arguments are 2 and 5.
          Text(
            text = stringResource(R.string.memoir_picker_done, current.size, maxCount),
            fontWeight = FontWeight.SemiBold
          )
        }
      }
    ) {
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
      ) {
        item {
          Text(
            text = stringResource(R.string.memoir_picker_selected_count, current.size),
            color = SysaTraColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
          )
        }

        // Each section adds one header item, then its photo rows, so the lazy list alternates
        // headers and grids.
        photosByDay.forEach { section ->
          item(key = "h-${section.key}") {
            Text(
              text = section.title,
              color = SysaTraColors.textSecondary,
              fontSize = 13.sp,
              fontWeight = FontWeight.Medium,
              modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )
          }

          // Seven photos give rows of 3, 3 and 1, and PickerPhotoRow pads the last row with two
          // spacers.
          val rows = section.photos.chunked(3)
          // The row key is the refs joined with the default ", " separator, which keeps a row's
          // identity tied to its photos rather than its position.
          items(rows.size, key = { idx -> rows[idx].joinToString { it.ref } }) { rowIdx ->
            PickerPhotoRow(rows, current, maxCount, rowIdx, onChange = { current = it })
          }
        }
      }
    }
  }
}

/** One row of up to three picker cells; a tap toggles the photo, and adding stops at maxCount. */
@Composable
private fun PickerPhotoRow(
  rows: List<List<MemoirGenerationPhotoItem>>,
  current: List<String>,
  maxCount: Int,
  rowIdx: Int,
  onChange: (List<String>) -> Unit,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    rows[rowIdx].forEach { photo ->
      val checked = photo.ref in current
      Box(modifier = Modifier.weight(1f).aspectRatio(1f)) {
        MemoirThumb(
          photo.thumb,
          null,
          onClick = {
            onChange(
              when {
                // The order of cases matters: a checked photo can always be removed, even when the
                // limit is reached. An unchecked photo is added only while size is below maxCount.
                // With maxCount 5 and five picked, a tap on a new photo passes current back
                // unchanged.
                checked -> current - photo.ref
                current.size < maxCount -> current + photo.ref
                else -> current
              }
            )
          },
          modifier = Modifier.fillMaxSize(),
        )
        SysaTraSelectionCheckmark(
          selected = checked,
          modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
        )
      }
    }
    // Empty cells keep a short last row's photos the same width as full rows.
    repeat(3 - rows[rowIdx].size) { Spacer(Modifier.weight(1f)) }
  }
}

/**
 * groupBy keeps the order in which each key first appears, so sections follow the candidates'
 * order. Photos from the same day at different places land in separate sections. Photos with no
 * capture time share the "unknown" day part, split only by place.
 */
private fun groupPhotosByDay(photos: List<MemoirGenerationPhotoItem>): List<PickerDaySection> {
  val grouped = photos.groupBy { item ->
    val spot = item.thumb?.placeName?.trim().orEmpty()
    "${dayKey(item.takenAtMillis)}|${spot}"
  }
  return grouped.map { (key, photos) ->
    PickerDaySection(
      key = key,
      title = sectionTitle(photos),
      photos = photos
    )
  }
}

/**
 * The title is built from the first photo only, since all photos in a group share its day key and
 * trimmed place.
 */
private fun sectionTitle(photos: List<MemoirGenerationPhotoItem>): String {
  val shotDate = photos.firstOrNull()?.takenAtMillis?:0L
  val dateText = if (shotDate > 0L) {
    // The LONG style uses the device's default locale and time zone.
    DateFormat.getDateInstance(DateFormat.LONG).format(Date(shotDate))
  } else {
    ""
  }
  val spot = photos.firstOrNull()?.thumb?.placeName?.trim().orEmpty()
  return when {
    // Date and place are joined with a middle dot. If only one is present, the title is that part
    // alone.
    dateText.isNotEmpty() && spot.isNotEmpty() -> "$dateText · $spot"
    dateText.isNotEmpty() -> dateText
    else -> spot
  }
}

private fun dayKey(millis: Long): String {
  // Uses the same cutoff as sectionTitle: a time of zero or below counts as unknown.
  if (millis <= 0L) return "unknown"
  val cal = Calendar.getInstance().apply { timeInMillis = millis }
  // Year plus day-of-year in the default time zone. For example, a photo taken on the 32nd day of
  // its year gets a key ending in "-32".
  return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
}
