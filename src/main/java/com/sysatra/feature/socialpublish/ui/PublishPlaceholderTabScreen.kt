/*
 * Renders the publish tab's empty state inside a Scaffold. The top bar shows
 * PublishPlaceholderCopy.TITLE, and a centered column holds the empty-state title and body. All
 * three texts come from the constant strings, not the resource ids. The caller's modifier applies
 * only to the Scaffold, while the inner column builds its own modifier chain and carries a test
 * tag so UI tests can find it.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraSpacing

/** 发布 Tab 空状态占位。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishPlaceholderTabScreen(modifier: Modifier = Modifier) {
  // The background color is set on the Scaffold container, so it fills the area behind the top bar
  // as well as the content.
  Scaffold(
    modifier = modifier.fillMaxSize(),
    topBar = { TopAppBar(title = { Text(PublishPlaceholderCopy.TITLE) }) },
    containerColor = SysaTraColors.background,
  ) { innerPadding ->
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(innerPadding)
          .padding(SysaTraSpacing.screenHorizontal)
          .testTag(SocialPublishUiTestTags.PUBLISH_PLACEHOLDER),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = PublishPlaceholderCopy.EMPTY_TITLE,
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(SysaTraSpacing.space4))
      // fillMaxWidth makes the body span the padded width, so TextAlign.Center centers each
      // wrapped line of a long body.
      Text(
        text = PublishPlaceholderCopy.EMPTY_BODY,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        color = SysaTraColors.textSecondary,
        modifier = Modifier.fillMaxWidth(),
      )
    }
  }
}
