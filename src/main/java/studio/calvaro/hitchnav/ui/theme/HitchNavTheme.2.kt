/*
 * Turns the available window size into layout metrics and wraps content in the app's Material
 * theme with matching colors, typography, text styles and shapes. resolveHitchLayoutMetrics only
 * computes values and publishes nothing itself, while LocalHitchLayoutMetrics falls back to
 * default metrics when no value is provided. HitchNavTheme picks light or dark palettes and
 * compact or regular type, then provides them through composition locals.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val outbackMinTap = 56.dp

/**
 * Static local, so providing a new value recomposes the whole subtree below it rather than only
 * the readers.
 */
val LocalHitchLayoutMetrics = staticCompositionLocalOf { HitchLayoutMetrics() }

fun resolveHitchLayoutMetrics(maxWidth: Dp, maxHeight: Dp): HitchLayoutMetrics {
    val isHeightCompact = maxHeight < 480.dp
    // The rail needs a height of at least 480dp plus either a width of 840dp or a landscape width
    // of 600dp or more. For example, 700x500 gets a rail, while 700x900 does not.
    val useNavigationRail = !isHeightCompact &&
        (maxWidth >= 840.dp || (maxWidth >= 600.dp && maxWidth > maxHeight))
    // Height-compact windows get extended navigation even when narrow.
    val useExtendedNav = maxWidth >= 720.dp || isHeightCompact
    val listPaneWidth = when {
        maxWidth >= 1040.dp -> 400.dp
        maxWidth >= 840.dp -> 380.dp
        else -> 360.dp
    }
    // Padding, touch target and gap all grow together whenever the rail is used.
    val horizontalScreenPadding = if (useNavigationRail) 22.dp else 14.dp
    val minTouchTarget = if (useNavigationRail) 60.dp else 56.dp
    val contentGap = if (useNavigationRail) 52.dp else 48.dp

    // The navigation rail flag also drives the dual-pane layout.
    return HitchLayoutMetrics(
        isHeightCompact,
        useNavigationRail,
        useExtendedNav,
        useNavigationRail,
        horizontalScreenPadding,
        minTouchTarget,
        contentGap,
        listPaneWidth,
    )
}

@Composable
fun HitchNavTheme(
    themeMode: HitchThemeMode = HitchThemeMode.SUNLIT,
    content: @Composable () -> Unit,
) {
    val darkTheme = themeMode.resolveDarkTheme(isSystemInDarkTheme())
    val extendedColors = if (darkTheme) DuskExtendedColors else SunlitExtendedColors
    val colorScheme = if (darkTheme) DuskColorScheme else SunlitColorScheme
    val configuration = LocalConfiguration.current
    // Widths under 400dp switch both the Material typography and the custom text styles together.
    val isCompactWidth = configuration.screenWidthDp < 400
    val typography = if (isCompactWidth) CompactHitchNavTypography else HitchNavTypography
    val textStyles = if (isCompactWidth) CompactHitchNavTextStyles else DefaultHitchNavTextStyles
    val density = LocalDensity.current
    // Limits the system font scale to 1.25.
    val scaledDensity = Density(
        density = density.density,
        fontScale = density.fontScale.coerceAtMost(1.25f),
    )

    // Overriding LocalDensity here makes every sp inside the content use the capped scale, so a
    // scale of 1.5 becomes 1.25 while 0.85 is left unchanged.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalHitchNavColors provides extendedColors,
        LocalHitchNavTextStyles provides textStyles,
        LocalHitchNavShapes provides DefaultHitchNavShapes,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            shapes = HitchNavMaterialShapes,
            content = content,
        )
    }
}
