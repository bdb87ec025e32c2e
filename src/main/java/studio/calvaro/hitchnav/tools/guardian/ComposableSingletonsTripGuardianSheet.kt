/*
 * Holds shared composable lambdas for a trip note field: a label, an example placeholder, and a
 * line saying the note is informational.
 */
package studio.calvaro.hitchnav.tools.guardian

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$TripGuardianSheetKt` {
  internal var `lambda$_1268120466`: @Composable () -> Unit = { Text(text = "Expected Return / Trip Note") }
    private set

  internal var `lambda$1610585997`: @Composable () -> Unit = { Text(text = "e.g. Expected Home: 8 Dec") }
    private set

  internal var `lambda$_1411401861`: @Composable () -> Unit = {
    Text(text = "Info only for your emergency contact \u2014 never triggers alarms.")
  }
    private set
}
