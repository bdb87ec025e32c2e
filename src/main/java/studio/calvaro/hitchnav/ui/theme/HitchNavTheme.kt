/*
 * Gives composables one object for reading the current colors, text styles, shapes and layout
 * metrics from their composition locals.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.runtime.Composable

/** Convenience accessors used by composables. */
object HitchNavTheme {
    val colors: HitchNavExtendedColors
        @Composable get() = LocalHitchNavColors.current

    val textStyles: HitchNavTextStyles
        @Composable get() = LocalHitchNavTextStyles.current

    val shapes: HitchNavShapeTokens
        @Composable get() = LocalHitchNavShapes.current

    val layout: HitchLayoutMetrics
        @Composable get() = LocalHitchLayoutMetrics.current
}
