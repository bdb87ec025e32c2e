/*
 * Keeps the fixed labels and dialog button texts of the fuel log book tab as object fields. Each
 * one is created once, when the object is first used, and then shared by every caller. None of
 * them takes parameters or reads state.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Field labels and dialog button contents used by the fuel log book tab.
public object `ComposableSingletons$FuelLogBookTabKt` {
  /**
   * Typed with a RowScope receiver to match the content slot of a Material3 Button; the Text never
   * uses the receiver.
   */
  internal val `lambda$-38385123`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Cancel",
        )
      }

  internal val `lambda$1493129315`: @Composable () -> Unit =
      {
        Text(
          text = "Litres",
        )
      }

  internal val `lambda$1586987317`: @Composable () -> Unit =
      {
        Text(
          text = "Odo (km)",
        )
      }

  internal val `lambda$-66126772`: @Composable () -> Unit =
      {
        Text(
          text = "Fuel",
        )
      }

  internal val `lambda$-1766624456`: @Composable () -> Unit =
      {
        Text(
          text = "Log Fuel Fill-Up",
        )
      }

  internal val `lambda$195283632`: @Composable () -> Unit =
      {
        Text(
          text = "Notes (optional)",
        )
      }

  /**
   * Has the same RowScope shape as the cancel content, and the bold weight sets it apart from that
   * text.
   */
  internal val `lambda$2097498079`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "SAVE",
          fontWeight = FontWeight.Bold,
        )
      }

  /**
   * The dollar sign is escaped so that Kotlin prints it as written instead of starting a string
   * template.
   */
  internal val `lambda$42337164`: @Composable () -> Unit =
      {
        Text(
          text = "Total (\$)",
        )
      }

  internal val `lambda$326922183`: @Composable () -> Unit =
      {
        Text(
          text = "Servo / Town (optional)",
        )
      }
}
