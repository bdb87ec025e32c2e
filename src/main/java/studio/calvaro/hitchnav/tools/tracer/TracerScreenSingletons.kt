package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder shown in the optional spot name field.
internal val spotNamePlaceholder: @Composable () -> Unit = {
    Text("Optional spot name (e.g. River Bend Camp)")
}
