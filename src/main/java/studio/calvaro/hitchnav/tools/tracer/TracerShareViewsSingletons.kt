package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder shown in the trail name field.
internal val trailNamePlaceholder: @Composable () -> Unit = {
    Text("Trail name (e.g. Mossman Gorge Loop)")
}

// Placeholder shown in the optional tip field.
internal val trailTipPlaceholder: @Composable () -> Unit = {
    Text("Optional 1-line tip (e.g. Shady, dog friendly)")
}
