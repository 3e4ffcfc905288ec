package com.sysatra.feature.profile

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupMemberDto

/**
 * These helpers only forward to MutableState.value. A read made during composition subscribes that
 * composable, so a later write recomposes it. Reads made from callbacks do not subscribe.
 */
private fun readFlag1(state: MutableState<Boolean>) = state.value

private fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag2(state: MutableState<Boolean>) = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>) = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag4(state: MutableState<Boolean>) = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag5(state: MutableState<Boolean>) = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Null means no member is selected, so callers must handle the null case.
 */
private fun readSelectedMember(state: MutableState<GroupMemberDto?>) = state.value

private fun readFlag6(state: MutableState<Boolean>) = state.value

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>) = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun FamilyTopBar(onBackClick: () -> Unit) {
  // The container uses the theme background colour instead of the Material default container
  // colour.
  TopAppBar(
      title = { Text("家庭", fontWeight = FontWeight.ExtraBold) },
      navigationIcon = { IconButton(onClick = onBackClick) { Text("‹", fontWeight = FontWeight.Bold) } },
      colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background))
}
