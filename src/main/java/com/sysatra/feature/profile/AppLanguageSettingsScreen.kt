/*
 * Lets the user pick the app's display language and applies it through AppCompatDelegate's per-app
 * locale API. On first composition the screen reads the stored application locales, maps them to
 * an AppLanguageOption with resolveAppLanguageOption and keeps that option in local state. Tapping
 * a row updates that state and writes the matching locale list. From Android 13 on, an extra row
 * opens the system's per-app language page for this package. currentLanguageRowSubtitle follows
 * the same read-and-resolve path to label the current choice.
 */
package com.sysatra.feature.profile

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.sysatra.core.design.components.SysaTraIcon
import com.sysatra.core.design.components.SysaTraIconName
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLanguageSettingsScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Computed only once, because remember has no keys, so a locale change made outside
    // selectLanguage while this state is kept is not shown here.
    var selectedLanguage by remember {
        mutableStateOf(resolveAppLanguageOption(applicationLanguageTags()))
    }

    // The state is set before the locale call so the check mark moves to the tapped row even if
    // applying the locales recreates the activity.
    fun selectLanguage(option: AppLanguageOption) {
        selectedLanguage = option
        AppCompatDelegate.setApplicationLocales(option.toLocaleList())
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_language_page_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        SysaTraIcon(
                            name = SysaTraIconName.Back,
                            contentDescription = stringResource(R.string.profile_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .background(SysaTraColors.background)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SysaTraSettingsGroup("") {
                // A divider goes only before rows after the first, so with three options there are
                // two dividers and none at the edges.
                AppLanguageOption.entries.forEachIndexed { index, option ->
                    if (index > 0) {
                        SysaTraSettingsDivider()
                    }
                    SysaTraSettingsRow(
                        icon = "",
                        title = stringResource(option.titleRes),
                        showChevron = false,
                        trailingIcon = if (selectedLanguage == option) Icons.Filled.Check else null,
                        onClick = { selectLanguage(option) },
                    )
                }
            }

            // The system per-app language page only exists from Android 13 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                SysaTraSettingsGroup("", modifier = Modifier.padding(top = 20.dp)) {
                    SysaTraSettingsRow(
                        icon = "⚙️",
                        title = stringResource(R.string.profile_language_system_settings),
                        showChevron = true,
                        onClick = {
                            val intent = Intent(Settings.ACTION_APP_LOCALE_SETTINGS).apply {
                                // The package URI scopes the system page to this app rather than
                                // the device-wide language list.
                                data = Uri.parse("package:${context.packageName}")
                            }
                            context.startActivity(intent)
                        },
                    )
                }
            }
        }
    }
}

/**
 * System maps to an empty list, which tells AppCompat to drop the app-specific locale and follow
 * the device language. ZhHans is stored as zh-CN.
 */
private fun AppLanguageOption.toLocaleList(): LocaleListCompat = when (this) {
    AppLanguageOption.System -> LocaleListCompat.getEmptyLocaleList()
    AppLanguageOption.ZhHans -> LocaleListCompat.forLanguageTags("zh-CN")
    AppLanguageOption.En -> LocaleListCompat.forLanguageTags("en")
}

/**
 * Returns an empty string when no app locale is set. resolveAppLanguageOption reads that as
 * System. Otherwise it returns comma-separated tags such as "zh-CN,en".
 */
fun applicationLanguageTags(): String {
    val locales = AppCompatDelegate.getApplicationLocales()
    return if (locales.isEmpty) "" else locales.toLanguageTags()
}

/**
 * Only the first tag counts, matched by case-insensitive prefix. For example, "zh-TW,en" gives
 * ZhHans, "EN-gb" gives En, and "fr" falls back to System.
 */
fun resolveAppLanguageOption(languageTags: String): AppLanguageOption {
    if (languageTags.isEmpty()) return AppLanguageOption.System
    val primaryTag = languageTags.substringBefore(',').trim()
    return when {
        primaryTag.startsWith("zh", ignoreCase = true) -> AppLanguageOption.ZhHans
        primaryTag.startsWith("en", ignoreCase = true) -> AppLanguageOption.En
        else -> AppLanguageOption.System
    }
}

/**
 * Composable because stringResource needs a composition. It holds no state and rereads the locales
 * each time it is called. The System case takes its label from
 * ProfileCopy.currentLanguageDisplayName.
 */
@Composable
fun currentLanguageRowSubtitle(): String = when (resolveAppLanguageOption(applicationLanguageTags())) {
    AppLanguageOption.System -> ProfileCopy.currentLanguageDisplayName()
    AppLanguageOption.ZhHans -> stringResource(R.string.profile_language_zh_hans)
    AppLanguageOption.En -> stringResource(R.string.profile_language_en)
}
