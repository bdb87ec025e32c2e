/*
 * Keeps one fixed label for the fuel screen in an object field, created once and reused on every
 * call.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Field label used by the fuel screen.
public object `ComposableSingletons$FuelScreenKt` {
  internal val `lambda$-859559717`: @Composable () -> Unit =
      {
        Text(
          text = "Cents per litre (e.g. 189.9)",
        )
      }
}
