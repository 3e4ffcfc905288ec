package com.sysatra.feature.people

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.PhotoGridDragSelectionConfig
import com.sysatra.feature.common.SectionedPhotoGrid

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonDetailScreen(
  onBack: () -> Unit,
  onOpenDetail: (Long) -> Unit,
  modifier: Modifier = Modifier,
  viewModel: PersonDetailViewModel = hiltViewModel(),
) {
  val uiState by viewModel.uiState.collectAsState()
  val sections by viewModel.groupedDisplayItems.collectAsState()
  val errorMessage by viewModel.errorMessage.collectAsState()
  // These are held with remember rather than saved state, so selection mode and the chosen ids
  // reset when the activity is recreated.
  val selectionMode = remember { mutableStateOf(false) }
  val selectedIds = remember { mutableStateOf(setOf<Long>()) }
  val gridState = rememberLazyGridState()
  val currentUiState by rememberUpdatedState(uiState)
  val currentOnOpenDetail by rememberUpdatedState(onOpenDetail)

  // Back always goes to this handler. In selection mode it only leaves selection and clears the
  // chosen ids; otherwise it leaves the screen.
  BackHandler(enabled = true) {
    if (selectionMode.value) {
      selectionMode.value = false
      selectedIds.value = emptySet()
    } else {
      onBack()
    }
  }

  Scaffold(
    modifier = modifier.fillMaxSize(),
    containerColor = SysaTraColors.background,
    topBar = {
      TopAppBar(
        title = {
          Text(
            text = if (selectionMode.value) {
              // While selecting, the title shows how many ids are chosen instead of the screen
              // title.
              stringResource(R.string.common_selected_count, selectedIds.value.size)
            } else {
              stringResource(R.string.people_detail_top_bar)
            },
          )
        },
        navigationIcon = {
          IconButton(
            onClick = {
              if (selectionMode.value) {
                selectionMode.value = false
                selectedIds.value = emptySet()
              } else {
                onBack()
              }
            },
          ) {
            Icon(
              imageVector = if (selectionMode.value) Icons.Filled.Close else Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = if (selectionMode.value) {
                stringResource(R.string.common_cancel)
              } else {
                stringResource(R.string.common_back)
              },
            )
          }
        },
        actions = {
          if (selectionMode.value) {
            androidx.compose.material3.TextButton(
              onClick = {
                val currentSections = sections
                selectedIds.value = selectedIds.value + (currentSections?.allSelteableIds().orEmpty())
              },
            ) {
              Text(text = stringResource(R.string.common_select_all))
            }
          } else {
            androidx.compose.material3.TextButton(
              onClick = { selectionMode.value = true },
            ) {
              Text(text = stringResource(R.string.common_select))
            }
          }
        },
        colors = TopAppBarDefaults.topAppBarColors(
          containerColor = SysaTraColors.surface.copy(alpha = 0.7f),
          titleContentColor = SysaTraColors.textPrimary,
          navigationIconContentColor = SysaTraColors.textPrimary,
        ),
      )
    },
    floatingActionButton = {
      if (selectionMode.value) {
        // If any selected photo is marked peopleHidden, the primary action becomes Unhide, so a
        // selection mixing hidden and visible photos offers Unhide, not Hide.
        val canHideOnly = selectedIds.value.any { selectedId ->
          viewModel.uiState.value.photos.any { photo ->
            photo.id == selectedId && photo.peopleHidden
          }
        }

        Column(
          modifier = Modifier.fillMaxWidth(),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          if (canHideOnly) {
            ExtendedFloatingActionButton(
              onClick = {
                viewModel.unhideSelectedPhotos(selectedIds.value) {
                  selectionMode.value = false
                  selectedIds.value = emptySet()
                }
              },
              icon = { Icon(imageVector = Icons.Filled.Visibility, contentDescription = null) },
              text = { Text(text = stringResource(R.string.common_action_unhide)) },
            )
          } else {
            ExtendedFloatingActionButton(
              onClick = {
                viewModel.hideSelectedPhotos(selectedIds.value) {
                  selectionMode.value = false
                  selectedIds.value = emptySet()
                }
              },
              icon = { Icon(imageVector = Icons.Filled.VisibilityOff, contentDescription = null) },
              text = { Text(text = stringResource(R.string.common_action_hide)) },
            )
          }

          // Remove from person is offered for every selection, next to whichever of Hide or Unhide
          // applies.
          ExtendedFloatingActionButton(
            onClick = {
              viewModel.removeSelectedPhotos(selectedIds.value) {
                selectionMode.value = false
                selectedIds.value = emptySet()
              }
            },
            icon = { Icon(imageVector = Icons.Filled.Delete, contentDescription = null) },
            text = { Text(text = stringResource(R.string.people_detail_remove_from_person)) },
          )
        }
      }
    },
  ) { innerPadding ->
    // Loading spinner, not-found message, or the person's header and photo grid.
    when {
      // Loading is checked before the missing-group case, so the not-found message never shows
      // while data is still loading.
      uiState.isLoading -> {
        Box(
          modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
          contentAlignment = Alignment.Center,
        ) {
          CircularProgressIndicator(color = SysaTraColors.primary)
        }
      }

      uiState.group == null -> {
        Box(
          modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = stringResource(R.string.people_detail_not_found),
            color = SysaTraColors.textSecondary,
          )
        }
      }

      else -> {
        // The null branch above rules out a null group here. The `!!` is still needed because a
        // property read through `by` cannot be smart-cast.
        val group = uiState.group!!
          Column(
            modifier = Modifier
              .fillMaxSize()
              .padding(innerPadding)
              .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            // The avatar, name, sharing line and header actions are hidden while selection mode is
            // on.
            if (!selectionMode.value) {
              Row(
                modifier = Modifier
                  .fillMaxWidth()
                  .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
              ) {
                Box(
                  modifier = Modifier.padding(end = 8.dp, bottom = 8.dp),
                  contentAlignment = Alignment.TopStart,
                ) {
                  FaceCropAvatar(
                    uri = group.representativeUri,
                    faceBox = group.representativeFaceBox,
                    avatarSize = 56.dp,
                    contentDescription = group.displayName,
                  )
                  if (uiState.isMe) {
                    MeIdentityBadge(
                      modifier = Modifier.align(Alignment.BottomEnd),
                    )
                  }
                }
                Column(
                  modifier = Modifier.padding(start = 4.dp),
                  verticalArrangement = Arrangement.Top,
                  horizontalAlignment = Alignment.Start,
                ) {
                  Text(
                    text = group.displayName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                  )
                  // The count is passed twice: once to pick the plural form, and once as the
                  // format argument. For 1 photo this gives the singular text with "1" filled in.
                  val photoCountText = pluralStringResource(
                    id = R.plurals.people_count_photos,
                    count = uiState.photos.size,
                    uiState.photos.size,
                  )
                  val locationText = uiState.locationSummary?.let { summary ->
                    personLocationSummaryText(summary)
                  }
                  Text(
                    text = if (locationText.isNullOrBlank()) {
                      photoCountText
                    } else {
                      "$photoCountText · $locationText"
                    },
                    color = SysaTraColors.textSecondary,
                  )
                  Text(
                    text = stringResource(
                      if (uiState.isSharedWithFamily) R.string.people_shared_by_you
                      else R.string.people_sharing_private,
                    ),
                    color = SysaTraColors.textSecondary,
                  )
                  // Keying on viewModel keeps the same click lambda across recompositions and
                  // rebuilds it only when the view model instance changes.
                  val refreshClick = remember(viewModel) {
                    refreshClick(viewModel)
                  }
                  androidx.compose.material3.TextButton(
                    onClick = { onDetailAction(viewModel, uiState) },
                  ) {
                    detailButtonContent(uiState)
                  }
                  androidx.compose.material3.TextButton(
                    onClick = refreshClick,
                  ) {
                    Text(text = stringResource(R.string.people_action_refresh_suggestions))
                  }
                }
              }
            }

            // The check above already excludes null. The fallback exists only because this
            // delegated property cannot be smart-cast.
            if (errorMessage != null) {
              Text(
                text = errorMessage ?: "",
                modifier = Modifier.padding(bottom = 8.dp),
                color = SysaTraColors.error,
              )
            }

            // The unseen banner shows only outside selection mode and only when unseenCount is
            // positive. A count of zero hides it.
            if (!selectionMode.value && uiState.unseenCount > 0) {
              // This is remembered per view model for the same reason as refreshClick.
              val unseenClick = remember(viewModel) {
                unseenBannerClick(viewModel)
              }
              Surface(
                modifier = Modifier
                  .fillMaxWidth()
                  .padding(bottom = 12.dp)
                  .border(
                    width = 1.dp,
                    color = SysaTraColors.accent.copy(alpha = 0.4f),
                    shape = RoundedCornerShape(12.dp),
                  )
                  .clickable(onClick = unseenClick),
                shape = RoundedCornerShape(12.dp),
                color = SysaTraColors.accent.copy(alpha = 0.14f),
              ) {
                unseenBannerContent(uiState)
              }
            }

            SectionedPhotoGrid(
              modifier = Modifier.fillMaxSize(),
              sections = sections,
              contentPadding = PaddingValues(bottom = 16.dp),
              selectionMode = selectionMode.value,
              selectedIds = selectedIds.value,
              onClick = { cell -> onGridCellClick(viewModel, selectionMode, selectedIds, cell) },
              onLongClick = if (!selectionMode.value) {
                { cell -> onCellLongPress(selectionMode, selectedIds, cell) }
              } else {
                null
              },
              gridState = gridState,
              dragSelection = if (selectionMode.value) {
                PhotoGridDragSelectionConfig(
                  selectedIds = selectedIds.value,
                  onSelectionChanged = { selectedId, selected ->
                    onDragSelectChanged(selectedIds, selectedId, selected)
                  },
                )
              } else {
                null
              },
            )
          }
      }
    }
  }
}
