package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sysatra.core.design.components.SysaTraEmptyStateCard
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.RemoteCredentialDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginMethodsScreen(
    onNavigateBack: () -> Unit,
    model: LoginMethodsViewModel = hiltViewModel(),
) {
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // A non-null value is the row awaiting confirmation and shows the unbind dialog. These flags
    // use remember only, so they reset when the activity is recreated.
    var selectedCredential by remember { mutableStateOf<RemoteCredentialDto?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }
    var showBindPhone by remember { mutableStateOf(false) }
    var showRebindPhone by remember { mutableStateOf(false) }
    var rebindIndex by remember { mutableIntStateOf(0) }

    var showWeChat by remember { mutableStateOf(false) }

    // Loads once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { model.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.login_methods_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Text("<") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding).background(SysaTraColors.background)) {
            when {
                // The spinner replaces the list only on a first load; while a refresh runs with
                // credentials already present, the list stays on screen.
                uiState.isLoading && uiState.credentials.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                // Reached only when not loading and the list is empty, so the empty state never
                // flashes during the first load.
                uiState.credentials.isEmpty() -> {
                    Column(modifier = Modifier.align(Alignment.Center)) {
                        SysaTraEmptyStateCard(
                            icon = "🔑",
                            title = stringResource(R.string.login_methods_empty),
                            message = stringResource(R.string.login_methods_footnote),
                        )
                        TextButton(onClick = { showAddDialog = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            Text(stringResource(R.string.login_methods_add))
                        }
                    }
                }
                else -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 24.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.login_methods_summary, uiState.credentials.size),
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                            color = SysaTraColors.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        SysaTraSettingsGroup(title = stringResource(R.string.login_methods_bound_section)) {
                            uiState.credentials.forEachIndexed { index, dto ->
                                if (index > 0) SysaTraSettingsDivider()
                                // rebindIndex goes up on every tap, so RebindPhoneSheet receives a
                                // different value each time it opens, e.g. 1 on the first tap and
                                // 2 on the second.
                                CredentialRow(
                                    dto = dto,
                                    onUnbind = { selectedCredential = dto },
                                    onRebindPhone = { rebindIndex++; showRebindPhone = true },
                                )
                            }
                        }
                        // The add section is hidden when every provider is already bound.
                        if (model.missingProviders.isNotEmpty()) {
                            SysaTraSettingsGroup(title = stringResource(R.string.login_methods_add_section)) {
                                SysaTraSettingsRow(
                                    "＋",
                                    stringResource(R.string.login_methods_add_other),
                                    stringResource(R.string.login_methods_add_subtitle),
                                    true,
                                    onClick = { showAddDialog = true },
                                )
                            }
                        }
                        Text(
                            text = stringResource(R.string.login_methods_footnote),
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                            color = SysaTraColors.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // Drawn last in the Box, so it overlays whichever branch is showing, anchored at the
            // bottom.
            uiState.notice?.let { notice ->
                Text(
                    text = loginMethodsNoticeText(notice),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    color = SysaTraColors.error,
                )
            }
        }
    }

    if (showAddDialog) {
        // confirmButton is empty because each provider button both closes the dialog and starts
        // that provider's flow.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showAddDialog = false }) { Text(stringResource(R.string.account_action_cancel)) } },
            title = { Text(stringResource(R.string.login_methods_add)) },
            text = {
                Column {
                    // Only "phone" and "wechat" open a follow-up. Any other provider just closes
                    // this dialog.
                    model.missingProviders.forEach { p ->
                        TextButton(onClick = {
                            showAddDialog = false
                            when (p) {
                                "phone" -> showBindPhone = true
                                "wechat" -> showWeChat = true
                            }
                        }) {
                            Text(stringResource(LoginMethodsCopy.addTitleRes(p)))
                        }
                    }
                }
            },
        )
    }

    selectedCredential?.let { dto ->
        AlertDialog(
            onDismissRequest = { selectedCredential = null },
            confirmButton = {
                TextButton(onClick = {
                    model.unbind(dto.provider)
                    selectedCredential = null
                }) { Text(stringResource(R.string.login_methods_unbind)) }
            },
            dismissButton = { TextButton(onClick = { selectedCredential = null }) { Text(stringResource(R.string.account_action_cancel)) } },
            title = { Text(stringResource(R.string.login_methods_confirm_title)) },
            text = { Text(stringResource(R.string.login_methods_confirm_message)) },
        )
    }

    if (showBindPhone) {
        BindPhoneCredentialSheet(
            onDismiss = { showBindPhone = false },
            onBound = {
                showBindPhone = false
                model.refresh()
            },
        )
    }

    if (showRebindPhone) {
        RebindPhoneSheet(
            onDismiss = { showRebindPhone = false },
            onChanged = {
                showRebindPhone = false
                model.refresh()
            },
            sessionId = rebindIndex,
        )
    }

    // A Dialog draws in its own window over the screen, which would hide the notice text drawn
    // under the list, so the notice is passed in and shown inside the dialog as well.
    if (showWeChat) {
        WeChatBindCredentialDialog(
            bindingWeChat = uiState.isBindingWeChat,
            notice = uiState.notice,
            onDismiss = { showWeChat = false },
            onStartBind = { model.bindWeChat { showWeChat = false } },
        )
    }
}

@Composable
private fun WeChatBindCredentialDialog(
    bindingWeChat: Boolean,
    notice: LoginMethodsNotice?,
    onDismiss: () -> Unit,
    onStartBind: () -> Unit,
) {
    // Binding starts as soon as the dialog is shown.
    androidx.compose.runtime.LaunchedEffect(Unit) { onStartBind() }

    // Turning off the platform width lets the 32dp outer padding set the dialog's width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .padding(32.dp)
                .background(SysaTraColors.surface, MaterialTheme.shapes.medium)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.login_methods_add_wechat), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            if (bindingWeChat) {
                CircularProgressIndicator()
                Text(
                    stringResource(R.string.login_methods_wechat_redirecting),
                    modifier = Modifier.padding(top = 12.dp),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            notice?.let {
                Text(
                    text = loginMethodsNoticeText(it),
                    modifier = Modifier.padding(top = 12.dp),
                    color = SysaTraColors.error,
                )
            }
            TextButton(onClick = onDismiss, modifier = Modifier.padding(top = 16.dp)) {
                Text(stringResource(R.string.account_action_cancel))
            }
        }
    }
}

@Composable
private fun CredentialRow(dto: RemoteCredentialDto, onUnbind: () -> Unit, onRebindPhone: () -> Unit) {
    // The elvis applies to the whole if-expression. A provider with a title resource uses it,
    // "apple" without one falls back to "Apple ID", and any other provider shows its raw id.
    val providerTitle = LoginMethodsCopy.providerTitleRes(dto.provider)
        ?.let { stringResource(it) }
        ?: if (dto.provider == "apple") "Apple ID" else dto.provider
    // A null display falls back to a generic bound label.
    val display = dto.display ?: stringResource(R.string.login_methods_bound)

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LoginMethodIcon(dto.provider)
        Column(modifier = Modifier.weight(1f)) {
            Text(providerTitle, color = SysaTraColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(display, color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
        }
        // A primary credential never offers unbind, and only a primary "phone" row offers rebind.
        // A non-primary row with canUnbind false shows no action.
        if (dto.isPrimary) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.login_methods_anchor_badge),
                    color = SysaTraColors.success,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(SysaTraColors.PrintStatus.allBg, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
                if (dto.provider == "phone") {
                    TextButton(onClick = onRebindPhone) { Text(stringResource(R.string.login_methods_rebind_phone)) }
                }
            }
        } else if (dto.canUnbind) {
            TextButton(onClick = onUnbind) { Text(stringResource(R.string.login_methods_unbind)) }
        }
    }
}

@Composable
private fun LoginMethodIcon(provider: String) {
    // Unknown providers get a neutral tile and a key glyph, so new provider ids still render.
    val color = when (provider) {
        "wechat" -> Color(0xFF07C160)
        "apple" -> Color.Black
        "douyin" -> Color(0xFF161823)
        "phone" -> Color(0xFFE2F0E8)
        else -> Color(0xFFEDE6DC)
    }
    Box(
        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) {
        when (provider) {
            "douyin" -> Text("抖", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            "wechat" -> Text("💬", fontSize = 16.sp)
            "apple" -> Text("🍎", fontSize = 16.sp)
            "phone" -> Text("📱", fontSize = 16.sp)
            else -> Text("🔑", fontSize = 16.sp)
        }
    }
}

@Composable
private fun loginMethodsNoticeText(notice: LoginMethodsNotice): String = when (notice) {
    LoginMethodsNotice.LoadFailed -> stringResource(R.string.login_methods_load_failed)
    LoginMethodsNotice.UnbindFailed -> stringResource(R.string.login_methods_unbind_failed)
    is LoginMethodsNotice.WeChat -> stringResource(notice.error.messageRes)
}
