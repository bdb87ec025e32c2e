/*
 * Builds the default token set once and exposes it in two ways: mapped onto five slot positions,
 * and as the default of a composition local that HitchNavTheme.shapes reads.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.material3.Shapes
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Radius values are centralised in [HitchNavShapeTokens].
 *
 * Slot mapping (M3):
 *   extraSmall → tag
 *   small      → control
 *   medium     → card
 *   large      → hero card
 *   extraLarge → bottom sheet top
 */
val DefaultHitchNavShapes = HitchNavShapeTokens()

/**
 * The arguments are positional, so their order must follow the slot mapping above; searchBar and
 * pill have no slot and are reached only through the token set.
 */
val HitchNavMaterialShapes = Shapes(
    DefaultHitchNavShapes.tag,
    DefaultHitchNavShapes.control,
    DefaultHitchNavShapes.card,
    DefaultHitchNavShapes.heroCard,
    DefaultHitchNavShapes.sheetTop,
)

/**
 * The lambda returns the same DefaultHitchNavShapes instance that feeds HitchNavMaterialShapes, so
 * both start from identical tokens.
 */
val LocalHitchNavShapes: ProvidableCompositionLocal<HitchNavShapeTokens> = staticCompositionLocalOf { DefaultHitchNavShapes }
