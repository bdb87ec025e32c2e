/*
 * Holds one shared composable lambda per field label for medical details and an emergency contact.
 * Each one emits a single fixed Text, and callers reuse the same instance instead of building a
 * new lambda.
 */
package studio.calvaro.hitchnav.tools.guardian

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$IceCardScreenKt` {
  /**
   * Being internal with a private setter, code in the module can read and invoke this label, but
   * only this object can reassign it.
   */
  internal var `lambda$1904645306`: @Composable () -> Unit = { Text(text = "Full Name") }
    private set

  internal var `lambda$_2097931946`: @Composable () -> Unit = { Text(text = "Year of Birth") }
    private set

  internal var `lambda$_1241682561`: @Composable () -> Unit = { Text(text = "Blood Type") }
    private set

  internal var `lambda$_654288733`: @Composable () -> Unit = { Text(text = "Medical Conditions") }
    private set

  internal var `lambda$766501570`: @Composable () -> Unit = { Text(text = "Current Medications") }
    private set

  internal var `lambda$_2107675423`: @Composable () -> Unit = { Text(text = "Allergies") }
    private set

  internal var `lambda$_686885120`: @Composable () -> Unit = { Text(text = "Emergency Contact Name") }
    private set

  internal var `lambda$733905183`: @Composable () -> Unit = { Text(text = "Emergency Contact Phone") }
    private set

  internal var `lambda$_2140271810`: @Composable () -> Unit = { Text(text = "Emergency Contact Email") }
    private set
}
