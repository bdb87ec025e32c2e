/*
 * Holds the app's corner-shape tokens in one data class whose defaults grow from 8 for tags to 24
 * for sheet tops, with pill built by a no-argument call.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so a theme can change one token by named argument or copy() and keep
 * the rest.
 */
data class HitchNavShapeTokens(
    val tag: RoundedCornerShape = RoundedCornerShape(8.dp),
    val control: RoundedCornerShape = RoundedCornerShape(12.dp),
    val searchBar: RoundedCornerShape = RoundedCornerShape(14.dp),
    val card: RoundedCornerShape = RoundedCornerShape(16.dp),
    val heroCard: RoundedCornerShape = RoundedCornerShape(20.dp),
    // Only the top corners are rounded; the bottom corners keep the library defaults.
    val sheetTop: RoundedCornerShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
    val pill: RoundedCornerShape = CircleShape,
)
