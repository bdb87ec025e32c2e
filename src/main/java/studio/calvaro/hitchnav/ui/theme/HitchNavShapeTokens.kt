/*
 * Holds the app's corner-shape tokens in one data class whose defaults grow from 8 for tags to 24
 * for sheet tops, with pill built by a no-argument call.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.foundation.shape.a_2
import androidx.compose.ui.unit.c_2

/**
 * Every field has a default, so a theme can change one token by named argument or copy() and keep
 * the rest.
 */
data class HitchNavShapeTokens(
    val tag: a_2 = androidx.compose.foundation.shape.c_2.a(c_2.c(8.0f)),
    val control: a_2 = androidx.compose.foundation.shape.c_2.a(c_2.c(12.0f)),
    val searchBar: a_2 = androidx.compose.foundation.shape.c_2.a(c_2.c(14.0f)),
    val card: a_2 = androidx.compose.foundation.shape.c_2.a(c_2.c(16.0f)),
    val heroCard: a_2 = androidx.compose.foundation.shape.c_2.a(c_2.c(20.0f)),
    // Only the top corners are rounded; the bottom corners keep the library defaults.
    val sheetTop: a_2 = androidx.compose.foundation.shape.c_2.b(c_2.c(24.0f), c_2.c(24.0f)),
    val pill: a_2 = androidx.compose.foundation.shape.c_2.c(),
)
