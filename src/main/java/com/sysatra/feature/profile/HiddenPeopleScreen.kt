/*
 * Shows the view model's hiddenPeople list either as an empty-state message or as an intro line
 * followed by one row per hidden person. Each row's restore action calls unhide with that person's
 * clusterId. The screen keeps no local copy, so after a restore it shows whatever the flow emits
 * next.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.app.R
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.people.HiddenPersonRow

/** Settings → hidden people: the people hidden from the People grid, each with Restore. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HiddenPeopleScreen(
    onNavigateBack: () -> Unit,
    model: HiddenPeopleViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // on return, so the list catches up with changes made meanwhile.
    val hiddenPeople by model.hiddenPeople.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.hidden_people_nav_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.people_cd_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        if (hiddenPeople.isEmpty()) {
            // Both paddings apply: the scaffold's inner padding keeps the text below the top bar,
            // and the 24dp padding insets it further.
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.hidden_people_empty_title), style = MaterialTheme.typography.titleMedium, color = SysaTraColors.textPrimary)
                Text(stringResource(R.string.hidden_people_empty_subtitle), color = SysaTraColors.textSecondary)
            }
            // Returning early skips the LazyColumn, so the intro line is never shown over an empty
            // list.
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The intro is its own item ahead of the people, so it scrolls away with them instead
            // of staying fixed.
            item {
                Text(
                    stringResource(R.string.hidden_people_intro),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = SysaTraColors.textSecondary,
                )
            }
            // clusterId keys keep each row with its person as rows are removed on restore. Lazy
            // list keys must be unique, so two people sharing a clusterId are not allowed here.
            items(hiddenPeople, key = { it.clusterId }) { person ->
                HiddenPersonRow(
                    person,
                    onRestore = { model.unhide(person.clusterId) },
                    restoreLabel = { Text(stringResource(R.string.hidden_people_restore)) },
                    detail = "${stringResource(R.string.hidden_people_photo_count)} ${person.photoCount}",
                )
            }
        }
    }
}
