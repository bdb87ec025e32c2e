/*
 * Holds composable lambdas that each draw one fixed Text label. Because they are object members,
 * every caller shares one instance of each.
 */
package studio.calvaro.hitchnav.tools.guardian

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$GuardianContactSetupCardKt` {
  internal var `lambda$380461499`: @Composable () -> Unit = { Text(text = "Your Name") }
    private set

  internal var `lambda$_1294258652`: @Composable () -> Unit = { Text(text = "Emergency Contact Name") }
    private set

  internal var `lambda$1620923331`: @Composable () -> Unit = { Text(text = "Emergency Contact Email") }
    private set

  /**
   * This only renders the prompt; nothing here checks the code's length or digits.
   */
  internal var `lambda$2032252800`: @Composable () -> Unit = { Text(text = "6-Digit Verification Code") }
    private set
}
