/*
 * Defines the bundled font families, two sets of named text styles and two Material 3 Typography
 * objects: one set for normal screens and one for compact phones. Each compact set is built from
 * its default by scaledBy with COMPACT_PHONE_TYPOGRAPHY_SCALE, except the speedometer
 * (displayLarge), which stays full size. Several Typography roles reuse the named styles, so
 * editing a named style also changes its Material role. Top-level properties initialize in file
 * order, so each default must stay declared above the compact value that reads it.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

import studio.calvaro.hitchnav.R

/**
 * Multiplies font size and line height in the compact sets; for example, an 18.sp screen title
 * over a 22.sp line height becomes 15.48.sp over 18.92.sp.
 */
const val COMPACT_PHONE_TYPOGRAPHY_SCALE = 0.86f
/**
 * OpenType tag for tabular figures, which gives every digit the same width so that changing
 * numbers don't shift sideways.
 */
private const val TABULAR_FEATURE = "tnum"

/**
 * Only Bold and ExtraBold are bundled, and every Outfit style in this file uses one of those two
 * weights.
 */
val OutfitFontFamily = FontFamily(
    Font(R.font.outfit_bold, FontWeight.Bold),
    Font(R.font.outfit_extrabold, FontWeight.ExtraBold)
)

/**
 * Four bundled weights; each Inter style below uses Normal, Medium, SemiBold or Bold.
 */
val InterFontFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * A single bold face, used in this file only by mascotNote.
 */
val CaveatFontFamily = FontFamily(
    Font(R.font.caveat_bold, FontWeight.Bold)
)

/**
 * Arguments are positional, so their order must match the constructor's parameters, and the
 * compact set below repeats that order. The negative em letter spacing on the two numeric styles
 * is relative to font size, so it shrinks along with them when scaled.
 */
val DefaultHitchNavTextStyles = HitchNavTextStyles(
    // hudSpeedometer
    TextStyle(
        fontFamily = OutfitFontFamily,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 58.sp,
        lineHeight = 60.sp,
        letterSpacing = (-0.02).em,
        fontFeatureSettings = TABULAR_FEATURE
    ),
    // heroMetric
    TextStyle(
        fontFamily = OutfitFontFamily,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 28.sp,
        lineHeight = 32.sp,
        letterSpacing = (-0.01).em,
        fontFeatureSettings = TABULAR_FEATURE
    ),
    // screenTitle
    TextStyle(
        fontFamily = OutfitFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 22.sp
    ),
    // cardTitle
    TextStyle(
        fontFamily = OutfitFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 15.5.sp,
        lineHeight = 20.sp
    ),
    // bodyLarge
    TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.5.sp,
        lineHeight = 20.sp
    ),
    // bodyStandard
    TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.5.sp,
        lineHeight = 19.sp
    ),
    // labelChip
    TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 11.5.sp,
        lineHeight = 15.sp,
        letterSpacing = 0.02.em,
        fontFeatureSettings = TABULAR_FEATURE
    ),
    // bottomNavLabel
    TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        lineHeight = 13.sp
    ),
    // mascotNote
    TextStyle(
        fontFamily = CaveatFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 22.sp
    )
)

// The speedometer keeps its full size on compact phones.
val CompactHitchNavTextStyles = HitchNavTextStyles(
    DefaultHitchNavTextStyles.hudSpeedometer,
    DefaultHitchNavTextStyles.heroMetric.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    DefaultHitchNavTextStyles.screenTitle.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    DefaultHitchNavTextStyles.cardTitle.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    DefaultHitchNavTextStyles.bodyLarge.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    DefaultHitchNavTextStyles.bodyStandard.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    DefaultHitchNavTextStyles.labelChip.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    DefaultHitchNavTextStyles.bottomNavLabel.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    DefaultHitchNavTextStyles.mascotNote.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE)
)

/**
 * Without a provider, readers get the default set; as a static local, providing a different set
 * recomposes the whole subtree below the provider.
 */
val LocalHitchNavTextStyles = staticCompositionLocalOf { DefaultHitchNavTextStyles }

// Scales font size and line height, keeping their unit and leaving unspecified values untouched.
private fun TextStyle.scaledBy(scale: Float): TextStyle {
    // copy keeps the family, weight, letter spacing and feature settings, so only the two sizes
    // change.
    return copy(
        fontSize = if (fontSize.isSpecified) {
            // For example, heroMetric's 28.sp becomes 24.08.sp, still in sp.
            fontSize * scale
        } else {
            // An unspecified size stays unspecified, so it is still inherited when styles merge.
            fontSize
        },
        lineHeight = if (lineHeight.isSpecified) {
            // Line height scales by the same factor, so heroMetric's 32.sp becomes 27.52.sp and
            // the ratio between size and line height is kept.
            lineHeight * scale
        } else {
            lineHeight
        }
    )
}

/**
 * All fifteen Material roles are set. headlineMedium and headlineSmall are copies of screenTitle
 * and cardTitle enlarged to 19/24 and 16.5/21 sp, and headlineSmall also gets tabular figures.
 */
val HitchNavTypography = Typography(
    displayLarge = DefaultHitchNavTextStyles.hudSpeedometer,
    displayMedium = DefaultHitchNavTextStyles.heroMetric,
    displaySmall = TextStyle(
        fontFamily = OutfitFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 21.sp,
        lineHeight = 26.sp,
        fontFeatureSettings = TABULAR_FEATURE
    ),
    headlineLarge = TextStyle(
        fontFamily = OutfitFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 27.sp,
        fontFeatureSettings = TABULAR_FEATURE
    ),
    headlineMedium = DefaultHitchNavTextStyles.screenTitle.copy(fontSize = 19.sp, lineHeight = 24.sp),
    headlineSmall = DefaultHitchNavTextStyles.cardTitle.copy(fontSize = 16.5.sp, lineHeight = 21.sp).tabular(),
    titleLarge = DefaultHitchNavTextStyles.screenTitle,
    titleMedium = DefaultHitchNavTextStyles.cardTitle,
    titleSmall = TextStyle(
        fontFamily = OutfitFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        lineHeight = 19.sp
    ),
    bodyLarge = DefaultHitchNavTextStyles.bodyLarge,
    bodyMedium = DefaultHitchNavTextStyles.bodyStandard,
    bodySmall = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 17.sp
    ),
    labelLarge = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        letterSpacing = 0.02.em,
        fontFeatureSettings = TABULAR_FEATURE
    ),
    labelMedium = DefaultHitchNavTextStyles.labelChip,
    labelSmall = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 10.5.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.02.em,
        fontFeatureSettings = TABULAR_FEATURE
    )
)

/**
 * Mirrors HitchNavTypography role by role. displayLarge passes through unscaled, like the
 * speedometer, and every other role shrinks; for example, bodySmall goes from 12.sp over 17.sp to
 * 10.32.sp over 14.62.sp.
 */
val CompactHitchNavTypography = Typography(
    displayLarge = HitchNavTypography.displayLarge,
    displayMedium = HitchNavTypography.displayMedium.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    displaySmall = HitchNavTypography.displaySmall.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    headlineLarge = HitchNavTypography.headlineLarge.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    headlineMedium = HitchNavTypography.headlineMedium.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    headlineSmall = HitchNavTypography.headlineSmall.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    titleLarge = HitchNavTypography.titleLarge.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    titleMedium = HitchNavTypography.titleMedium.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    titleSmall = HitchNavTypography.titleSmall.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    bodyLarge = HitchNavTypography.bodyLarge.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    bodyMedium = HitchNavTypography.bodyMedium.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    bodySmall = HitchNavTypography.bodySmall.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    labelLarge = HitchNavTypography.labelLarge.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    labelMedium = HitchNavTypography.labelMedium.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE),
    labelSmall = HitchNavTypography.labelSmall.scaledBy(COMPACT_PHONE_TYPOGRAPHY_SCALE)
)

/**
 * Replaces the whole feature string rather than adding to it, so any other font features on the
 * style are dropped.
 */
fun TextStyle.tabular(): TextStyle = copy(fontFeatureSettings = TABULAR_FEATURE)
