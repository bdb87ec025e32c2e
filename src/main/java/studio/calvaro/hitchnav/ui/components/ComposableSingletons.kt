/*
 * Holds fixed composable lambdas that supply the text of a beta issue report dialog: two button
 * labels, a title and two field labels. Each lambda is a val on an object, so it is created once
 * and every read returns the same instance.
 */
package studio.calvaro.hitchnav.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object `ComposableSingletons$BetaIssueReportSheetKt` {
  // Content of the confirming TextButton.
  internal val `lambda$671790031`: @Composable RowScope.() -> Unit = {
    Text(text = "DONE", fontWeight = FontWeight.SemiBold)
  }

  // Content of the dismissing TextButton.
  internal val `lambda$962116214`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * Title slot, styled with titleLarge read from the current MaterialTheme during composition.
   */
  internal val `lambda$-1003960692`: @Composable () -> Unit = {
    Text(
      text = "Report Beta Issue",
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.titleLarge
    )
  }

  /**
   * Label for the free-text description of what went wrong.
   */
  internal val `lambda$-431250725`: @Composable () -> Unit = {
    Text(text = "What happened? (edit or dictate)")
  }

  /**
   * Label for the reporter's name field, which the text itself marks as optional.
   */
  internal val `lambda$642833412`: @Composable () -> Unit = {
    Text(text = "Your name or callsign (optional)")
  }
}
