/*
 * Renders a family setup screen that creates a new family from an editable name and, unless
 * createOnly is set, also lets the user join an existing family by invite code. Each button
 * launches a coroutine on the composition's scope. It first clears any earlier error with
 * onError(null), then calls the repository, and on success passes a FamilySummary to
 * onFamilyReady. Any failure other than cancellation becomes a fixed resource message sent to
 * onError. The title appears in a top bar when onBack is given and as an in-page heading
 * otherwise. The invite code from a successful create is held in local state and shown below the
 * cards.
 */
package com.sysatra.feature.family

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.toSummary
import com.sysatra.core.network.SysaTraRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyOnboardingScreen(
    repository: SysaTraRepository,
    onFamilyReady: (FamilySummary) -> Unit,
    onError: (String?) -> Unit,
    createOnly: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    // This scope is cancelled when the screen leaves composition, which also cancels any request
    // still running; that is why both handlers rethrow CancellationException.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Prefilled with a default name the user can edit. It is sent to createFamily and toSummary
    // exactly as typed, without trimming.
    var familyName by remember { mutableStateOf("我们的家") }
    var inviteCode by remember { mutableStateOf("") }
    // Stays null until a create succeeds, and once set it is not cleared by a later join or a
    // failed create. It is held with remember, so it lasts only as long as this composition does.
    var createdInviteCode by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            if (onBack != null) {
                // The top bar exists only when onBack is non-null, so the title is shown either
                // here or as the heading below, never in both places.
                TopAppBar(
                    title = { Text(if (createOnly) "创建家庭" else "创建或加入家庭") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
                )
            }
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(SysaTraColors.background)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        ) {
            // The in-page heading takes over from the top-bar title when there is no back action.
            if (onBack == null) {
                Text(
                    text = if (createOnly) "创建家庭" else "创建或加入家庭",
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
            Text(
                text = "家人加入后可跨手机去重与共享相册。",
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(24.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = SysaTraColors.surface,
                border = BorderStroke(0.5.dp, SysaTraColors.border),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    OutlinedTextField(
                        value = familyName,
                        onValueChange = { familyName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("家庭名称") },
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    SysaTraPrimaryButton(onClick = {
                        scope.launch {
                            // Clearing the error before the request means a message from an
                            // earlier failed attempt does not stay visible during or after this
                            // one.
                            onError(null)
                            try {
                                val response = repository.createFamily(familyName)
                                // The invite code is stored before onFamilyReady runs, so it is
                                // already in state even if that callback moves away from this
                                // screen.
                                createdInviteCode = response.inviteCode
                                onFamilyReady(response.toSummary(familyName))
                            } catch (e: CancellationException) {
                                // Rethrowing lets cancellation end the coroutine normally instead
                                // of being reported to the user as a failed create.
                                throw e
                            } catch (_: Exception) {
                                // Any other exception from the request gives the same fixed message,
                                // read from resources through the captured context.
                                onError(context.getString(R.string.family_onboarding_create_failed))
                            }
                        }
                    }, content = { Text("创建家庭") })
                }
            }

            // In createOnly mode the whole join card and the spacing above it are left out.
            if (!createOnly) {
                Spacer(modifier = Modifier.height(24.dp))

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = SysaTraColors.surface,
                    border = BorderStroke(0.5.dp, SysaTraColors.border),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        OutlinedTextField(
                            value = inviteCode,
                            onValueChange = { inviteCode = it.uppercase() },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("邀请码") },
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        SysaTraSecondaryOutlinedButton(onClick = {
                            scope.launch {
                                onError(null)
                                try {
                                    // The trimmed code is what gets sent, so " AB12 " goes out as
                                    // "AB12". The summary takes id, name and memberCount from the
                                    // response but reuses this locally trimmed code, because the
                                    // join result is not read for one.
                                    val joined = repository.joinFamily(inviteCode.trim())
                                    onFamilyReady(
                                        FamilySummary(
                                            id = joined.id,
                                            name = joined.name,
                                            inviteCode = inviteCode.trim(),
                                            memberCount = joined.memberCount,
                                        ),
                                    )
                                } catch (e: CancellationException) {
                                    // As in the create handler, cancellation is passed on rather
                                    // than shown as a join error.
                                    throw e
                                } catch (_: Exception) {
                                    // Every other exception produces the same fixed join-failure
                                    // message, so the cause of the failure is not passed on.
                                    onError(context.getString(R.string.family_onboarding_join_failed))
                                }
                            }
                        }, content = { Text("加入家庭") })
                    }
                }
            }

            // The invite code line appears only after a successful create and shows the code
            // exactly as the server returned it.
            createdInviteCode?.let { code ->
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "邀请码：$code",
                    color = SysaTraColors.primary,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
