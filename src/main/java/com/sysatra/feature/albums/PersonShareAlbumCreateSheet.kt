/*
 * Shows a bottom sheet where the user picks named people, sets an album title and, when two or
 * more people are picked, chooses how many of them a photo must contain; it then passes these
 * values to onCreate. The sheet composable keeps all form state in remembered values. togglePerson
 * updates the selection, resets the threshold and refreshes the suggested title through
 * PersonShareAlbumCreateForm. Each person is drawn by PersonSharePickerCell, whose avatar loads
 * the representative image with Coil's shared loader. When the face box is valid, cropFaceSquare
 * crops that image to a square around the face. Submission passes the trimmed title and the
 * selected names in sorted order.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * isBusy disables the button, blocks dismissal and shows a spinner in place of the label.
 * isSubmitting decides whether the button calls onCreate or onCancel.
 */
@Composable
fun PersonShareAlbumCreateSheet(
    namedPeople: List<PersonShareNamedPerson>,
    isBusy: Boolean,
    isSubmitting: Boolean = true,
    sourceNote: String? = null,
    onDismiss: () -> Unit,
    onCancel: (() -> Unit)? = null,
    onCreate: (
        title: String,
        selectedPersonNames: List<String>,
        minimumCooccurrenceCount: Int,
    ) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    // Stays true until the user types a title that isStillAutoTitle rejects. No shown code sets it
    // back to true, so after that, selection changes leave the typed title alone.
    var titleIsAutoFilled by remember { mutableStateOf(true) }
    var selectedNames by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts at 2. togglePerson overwrites it whenever the selection drops to one person or none.
    var minimumCooccurrence by remember { mutableIntStateOf(2) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Recomputed on every recomposition, so the title check and onCreate see names in sorted order
    // no matter what order they were tapped in.
    val sortedNames = selectedNames.sorted()
    val minOptions = PersonShareAlbumCreateForm.ALLOWED_COOCCURRENCE_THRESHOLDS
    val canCreate = title.trim().isNotEmpty() && selectedNames.isNotEmpty() && !isBusy

    // Works on the current composition's state, so sortedNames still holds the selection from
    // before this toggle.
    fun togglePerson(name: String) {
        selectedNames = if (name in selectedNames) selectedNames - name else selectedNames + name
        // With one person or none, the threshold row is hidden, so the value goes back to the
        // default for that count. onCreate receives that default when one person is selected.
        if (selectedNames.size <= 1) {
            minimumCooccurrence = PersonShareAlbumCreateForm.defaultMinimumCooccurrence(selectedNames.size)
        }
        if (titleIsAutoFilled) {
            // Sorts again here because sortedNames was computed before this toggle and would give
            // the old selection.
            title = PersonShareAlbumCreateForm.suggestedTitle(selectedNames.sorted())
        }
    }

    // Taps outside the sheet and back gestures do nothing while isBusy is true.
    ModalBottomSheet(
        onDismissRequest = { if (!isBusy) onDismiss() },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("人物分享相册", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

            OutlinedTextField(
                value = title,
                onValueChange = { newTitle ->
                    title = newTitle
                    if (!PersonShareAlbumCreateForm.isStillAutoTitle(newTitle, sortedNames)) {
                        titleIsAutoFilled = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("相册名称") },
                placeholder = { Text("输入相册名称") },
                singleLine = true,
            )

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "选择人物",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textSecondary,
                )
                if (namedPeople.isEmpty()) {
                    Text(
                        "请先在「人物」中为朋友命名",
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textSecondary,
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Lays people out three per row. For example, 7 people give rows of 3, 3
                        // and 1.
                        namedPeople.chunked(3).forEach { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { person ->
                                    PersonSharePickerCell(
                                        person = person,
                                        selected = person.displayName in selectedNames,
                                        onClick = { togglePerson(person.displayName) },
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                // Pads a short last row with weighted spacers so its cells keep
                                // the same width as full rows. The 1-person row in the example
                                // gets 2 spacers.
                                repeat(3 - row.size) {
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }

            // The threshold only matters when more than one person is selected, so it is hidden
            // otherwise.
            if (selectedNames.size > 1) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "照片至少包含",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SysaTraColors.textSecondary,
                    )
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // The index and the option count tell itemShape which corners to round for
                        // the first, middle and last buttons.
                        minOptions.forEachIndexed { index, count ->
                            SegmentedButton(
                                selected = minimumCooccurrence == count,
                                onClick = { minimumCooccurrence = count },
                                shape = SegmentedButtonDefaults.itemShape(index, minOptions.size),
                            ) {
                                Text(PersonShareCopy.cooccurrenceOption(count))
                            }
                        }
                    }
                }
            }

            Text(
                "本地人脸仅用于选图，不会分享人脸数据。创建后请私发邀请链接给对方。",
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )

            // The note appears only when isSubmitting is false and the note has visible text.
            if (!isSubmitting && !sourceNote.isNullOrBlank()) {
                Text(
                    sourceNote,
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }

            SysaTraPrimaryButton(
                onClick = {
                    if (!isSubmitting) {
                        onCancel?.invoke()
                    } else {
                        val trimmo = title.trim()
                        // Repeats the canCreate check on the trimmed title at click time, so
                        // onCreate never receives a blank title or an empty selection.
                        if (trimmo.isNotEmpty() && selectedNames.isNotEmpty()) {
                            onCreate(trimmo, sortedNames, minimumCooccurrence)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canCreate,
            ) {
                // The spinner takes the label's place while busy. The button is disabled then
                // because canCreate is false.
                if (isBusy) {
                    CircularProgressIndicator(modifier = Modifier.padding(4.dp))
                } else {
                    Text("创建并邀请")
                }
            }
        }
    }
}

@Composable
fun PersonSharePickerCell(
    person: PersonShareNamedPerson,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // BottomEnd places the check badge over the avatar's lower-right corner.
        Box(contentAlignment = Alignment.BottomEnd) {
            PersonShareFaceAvatar(
                uri = person.representativeUri,
                box = person.representativeFaceBox,
                name = person.displayName,
                selected = selected,
            )
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(SysaTraColors.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        tint = SysaTraColors.background,
                        modifier = Modifier.size(10.dp),
                    )
                }
            }
        }
        // Selected names are drawn bold in the primary colour. Long names are cut to one line with
        // an ellipsis.
        Text(
            person.displayName,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) SysaTraColors.primary else SysaTraColors.textSecondary,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows, in order of preference: the face-cropped bitmap, the full image at uri while the crop is
 * loading or when loading fails, or the first character of the name when there is no uri.
 */
@Composable
private fun PersonShareFaceAvatar(
    uri: String?,
    box: NormalizedFaceBox?,
    name: String,
    selected: Boolean,
) {
    val context = LocalContext.current
    // Keyed on uri and box, so a different person or face box starts from null rather than showing
    // the old face.
    var faceBitmap by remember(uri, box) { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(uri, box) {
        // Clears any earlier bitmap when the inputs change, so the AsyncImage fallback shows until
        // the new load finishes.
        faceBitmap = null
        val uriString = uri ?: return@LaunchedEffect
        // An invalid box counts as no box, and the full image is then shown uncropped.
        val faceBox = box.takeIf { it?.isValid() == true }
        val request = ImageRequest.Builder(context)
            .data(uriString)
            .allowHardware(false)
            .build()
        // A failed or cancelled load ends the effect with faceBitmap still null, which leaves the
        // AsyncImage fallback in place.
        val result = SingletonImageLoader.get(context).execute(request) as? SuccessResult ?: return@LaunchedEffect
        val bitmap = result.image.toBitmap()
        faceBitmap = if (faceBox != null) cropFaceSquare(bitmap, faceBox) else bitmap
    }

    Box(
        modifier = Modifier
            .size(54.dp)
            .clip(CircleShape)
            .background(SysaTraColors.primarySubtle)
            .border(
                width = if (selected) 3.dp else 0.dp,
                color = SysaTraColors.primary,
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (faceBitmap != null) {
            Image(
                bitmap = faceBitmap!!.asImageBitmap(),
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (uri != null) {
            AsyncImage(
                model = uri,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text(
                name.take(1),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = SysaTraColors.primary,
            )
        }
    }
}

private fun cropFaceSquare(source: Bitmap, box: NormalizedFaceBox): Bitmap {
    // Returns the source unchanged when the box is invalid or the bitmap has no pixels.
    if (!box.isValid() || source.width <= 0 || source.height <= 0) return source
    // Box values are fractions of the image size. For example, with a 400x300 image, a box of left
    // 0.2, top 0.1, right 0.5, bottom 0.6 gives left 80, top 30, right 200, bottom 180.
    val left = (box.left * source.width).toInt().coerceIn(0, source.width - 1)
    val top = (box.top * source.height).toInt().coerceIn(0, source.height - 1)
    // The lower bounds left + 1 and top + 1 make the face region at least one pixel wide and tall.
    // The earlier clamp to width - 1 keeps these ranges valid.
    val right = (box.right * source.width).toInt().coerceIn(left + 1, source.width)
    val bottom = (box.bottom * source.height).toInt().coerceIn(top + 1, source.height)

    val faceWidth = right - left
    val faceHeight = bottom - top
    // Uses the longer face side, capped at the shorter image side, so the square always fits. In
    // the example, the face is 120x150 and side is 150.
    val side = maxOf(faceWidth, faceHeight).coerceAtMost(minOf(source.width, source.height))
    val centerX = (left + right) / 2
    val centerY = (top + bottom) / 2
    // Centres the square on the face, then slides it back inside the image. In the example, the
    // centre is (140, 105), which gives a crop origin of (65, 30).
    val cropLeft = (centerX - side / 2).coerceIn(0, source.width - side)
    val cropTop = (centerY - side / 2).coerceIn(0, source.height - side)

    // Copies a side-by-side square starting at the clamped origin. In the example, that is 150x150
    // pixels from (65, 30).
    return Bitmap.createBitmap(source, cropLeft, cropTop, side, side)
}
