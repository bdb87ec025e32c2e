/*
 * Keeps two fixed text labels for the fuel discounts tab as object fields, so each composable is
 * created once and the same instance is reused.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Field labels used by the fuel discounts tab.
public object `ComposableSingletons$FuelDiscountsTabKt` {
  internal val `lambda$-1876012911`: @Composable () -> Unit =
      {
        Text(
          text = "Card / Docket Name",
        )
      }

  internal val `lambda$-1950564906`: @Composable () -> Unit =
      {
        Text(
          text = "Partner c/L off (optional, e.g. 6)",
        )
      }
}
