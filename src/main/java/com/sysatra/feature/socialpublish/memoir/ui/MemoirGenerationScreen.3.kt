package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleAuthor
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleWork

// Scrollable form with the year, photo, style and further sections, plus the
// caption describing which years are selected.
@Composable
private fun MemoirGenerationForm(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
    modifier: Modifier = Modifier,
) {
    // Labels are resolved here, during composition, because stringResource is composable. They
    // follow enum declaration order, so reordering the entries reorders the options.
    val authorOptions = MemoirStyleAuthor.entries.map { stringResource(it.displayNameRes) }
    val workOptions = MemoirStyleWork.entries.map { stringResource(it.displayNameRes) }
    // Padding is applied after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MemoirGenerationLayout.pageHorizontalPadding)
            .padding(vertical = MemoirGenerationLayout.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.sectionSpacing),
    ) {
        MemoirSectionCard(title = stringResource(R.string.memoir_generation_section_years)) {
            YearChips(state = state, model = model)
            Text(
                text = if (state.selectedYears.isEmpty()) {
                    stringResource(R.string.memoir_generation_year_all_hint)
                } else {
                    // Years are sorted so the caption lists them in ascending order whatever order
                    // they were picked in, e.g. {2021, 2019} with a ", " separator reads "2019,
                    // 2021". The separator comes from resources, so each locale sets its own.
                    stringResource(
                        R.string.memoir_generation_year_filtered_hint,
                        state.selectedYears.sorted().joinToString(
                            stringResource(R.string.memoir_poster_years_list_separator),
                        ),
                    )
                },
                color = SysaTraColors.textSecondary,
                fontSize = MemoirGenerationLayout.captionFontSize,
            )
        }
        MemoirSectionCard(title = stringResource(R.string.memoir_generation_section_photos)) {
            PhotosSectionContent(state = state, model = model)
        }
        MemoirSectionCard {
            SectionContentB(state = state, model = model)
        }
        MemoirSectionCard(title = stringResource(R.string.memoir_generation_section_style)) {
            StyleSectionContent(
                authors = authorOptions,
                state = state,
                model = model,
                works = workOptions,
            )
        }
        MemoirSectionCard {
            SectionContentC(state = state)
        }
        MemoirSectionCard {
            SectionContentD(model = model, state = state)
        }
    }
}
