/*
 * Holds one prebuilt composable lambda that renders fixed hint text for a post entry.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBushTelegraphScreenKt {
    val postPlaceholder: @Composable () -> Unit = {
        Text("Road tip, mechanic, camp water or question")
    }
}
