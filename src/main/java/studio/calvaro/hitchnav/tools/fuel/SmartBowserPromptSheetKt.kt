/*
 * Keeps the fixed labels and the save button text of the bowser prompt sheet as object fields,
 * each created once and then shared.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Field labels and the save button content used by the bowser prompt sheet.
public object `ComposableSingletons$SmartBowserPromptSheetKt` {
  /**
   * The RowScope receiver matches a Material3 Button content slot; the receiver goes unused.
   */
  internal val `lambda$-155947394`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "SAVE FILL",
          fontWeight = FontWeight.Bold,
        )
      }

  internal val `lambda$-1941282000`: @Composable () -> Unit =
      {
        Text(
          text = "Bowser price ¢/L (optional)",
        )
      }

  /**
   * The escaped dollar sign keeps the text literal rather than making it a string template.
   */
  internal val `lambda$-671472062`: @Composable () -> Unit =
      {
        Text(
          text = "Total cost (\$)",
        )
      }

  internal val `lambda$908807311`: @Composable () -> Unit =
      {
        Text(
          text = "Notes (optional)",
        )
      }

  internal val `lambda$1249273958`: @Composable () -> Unit =
      {
        Text(
          text = "Servo / Town (optional)",
        )
      }

  internal val `lambda$1391181017`: @Composable () -> Unit =
      {
        Text(
          text = "Custom discount (¢/L)",
        )
      }

  /**
   * Differs from the other bowser price label only in its suffix; this object holds both and does
   * not choose between them.
   */
  internal val `lambda$1465917383`: @Composable () -> Unit =
      {
        Text(
          text = "Bowser price ¢/L (required offline)",
        )
      }
}
