/*
 * Defines the app palette as named color constants. It builds them into two extended color sets
 * and two Material 3 schemes: Sunlit is the light one and Dusk the dark one. Apart from one shared
 * inline muted tint and two alpha-reduced copies, every role points at a named constant. Retuning
 * a constant therefore changes every role that uses it, in whichever sets reference it. The
 * extended set reaches composables through LocalHitchNavColors, and reading it without a provider
 * yields the Sunlit set.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Brand and accent colors. Every literal here and below is 0xAARRGGBB, so a leading FF makes the
 * color fully opaque.
 */
val DeepEucalyptus   = Color(0xFF243B2C)
val ForestEucalyptus = Color(0xFF2D4F38)
val DarkMoss         = Color(0xFF1E3525)
val BrandOrange      = Color(0xFFF18701)
val BrandOrangeLip   = Color(0xFFB86200)
val OchreAmber       = Color(0xFFE3963E)
val SunsetGold       = Color(0xFFD9A138)
val RedDirt          = Color(0xFFB35A2C)
val SkyBlue          = Color(0xFF5FA7D8)
val PriceEmerald     = Color(0xFF1A7F48)
val AlertRed         = Color(0xFFD32F2F)
val CautionAmber     = Color(0xFFB45309)
/**
 * DieselGreen has the same value as PriceEmerald, and UlpOrange the same as BrandOrange. They are
 * separate vals, so retuning one leaves the other unchanged.
 */
val DieselGreen      = Color(0xFF1A7F48)
val UlpOrange        = Color(0xFFF18701)
val PulpRed          = Color(0xFFC62828)
val LpgBlue          = Color(0xFF1976D2)
/**
 * Light surfaces and inks used by the Sunlit sets, running from the page background through the
 * card layers to primary and muted text.
 */
val WarmSandstone   = Color(0xFFEDE8E1)
val ParchmentLight  = Color(0xFFFAF6EE)
val LightSandCard   = Color(0xFFF9F7F3)
val PureCream       = Color(0xFFFFFFFF)
val SandChip        = Color(0xFFE1DBD2)
val SandBorder      = Color(0xFFD8D1C5)
val SandBorderHighlight = Color(0xFFC4BBA9)
val CharcoalInk     = Color(0xFF1A201A)
val SageInkMuted    = Color(0xFF5C665D)
/**
 * Dark surfaces used by the Dusk sets. NightMoss has the same value as DarkMoss and
 * NightRaisedSurface the same as ForestEucalyptus, but each is an independent constant.
 */
val DeepBushBg     = Color(0xFF18291E)
val NightMoss      = Color(0xFF1E3525)
val NightGumSurface = Color(0xFF233B2B)
val NightRaisedSurface = Color(0xFF2D4F38)
val RecessedMoss   = Color(0xFF142419)
val BushBorder      = Color(0xFF365741)
val BushBorderHi    = Color(0xFF4B7359)
val NightMutedText = Color(0xFFB8C9BC)
val NightGoldLabel = Color(0xFFF5A623)
/**
 * Chrome colors for pills, status indicators and inactive navigation. Both extended sets take
 * these unchanged, so they look the same in light and dark mode.
 */
val ChromePillBg          = Color(0xFF2B3E31)
val ChromePillMutedBg     = Color(0xFF2E4335)
val NavInactiveSage      = Color(0xFF9EAAA0)
val ChromeOnlineEmerald    = Color(0xFF34D399)
val ChromeGpsSky    = Color(0xFF7BD0FF)
val ChromeAlertCoral     = Color(0xFFEF5350)
/**
 * The only translucent base color: alpha byte 0x85 is 133 of 255, so it lays roughly 52 percent
 * black over whatever lies behind it.
 */
val SurfaceScrimDark       = Color(0x85000000)
val SpeechBubbleCream      = Color(0xFFFFF8EC)

/**
 * Light status pairs: each Bg is a pale tint and its Ink a dark shade of the same hue. The Sunlit
 * scheme uses them as container and on-container pairs, for example SunlitWarnBg with
 * SunlitWarnInk.
 */
val SunlitGoodBg   = Color(0xFFDCFCE7)
val SunlitGoodInk  = Color(0xFF14532D)
val SunlitWarnBg   = Color(0xFFFEF3C7)
val SunlitWarnInk  = Color(0xFF78350F)
val SunlitBadBg    = Color(0xFFFEE2E2)
val SunlitBadInk   = Color(0xFF991B1B)

/**
 * Dark status pairs reverse that pattern, with dark tinted backgrounds and light text. The Sunlit
 * extended set also uses several of them for badge roles.
 */
val DuskGoodBg   = Color(0xFF144D2E)
val DuskGoodInk  = Color(0xFFD1FAE5)
val DuskWarnBg   = Color(0xFF4A2E08)
val DuskWarnInk  = Color(0xFFFDE68A)
val DuskBadBg    = Color(0xFF5C1616)
val DuskBadInk   = Color(0xFFFECACA)

/**
 * Light extended set. Brand, fuel, badge, FAB and chrome roles match the Dusk set exactly. The two
 * sets differ only in isDuskMode, the page, card, border and text roles, the insight and sentiment
 * pairs, and chipBg. sunsetGold and redDirt are copies whose alpha is replaced by 0.28 and 0.05,
 * so they act as tints. At 0.28, about 72 percent of the color beneath still shows through.
 */
internal val SunlitExtendedColors = HitchNavExtendedColors(
    isDuskMode           = false,
    deepEucalyptus       = DeepEucalyptus,
    forestEucalyptus     = ForestEucalyptus,
    darkMoss             = DarkMoss,
    brandOrange          = BrandOrange,
    charcoalInk          = CharcoalInk,
    brandOrangeLip       = BrandOrangeLip,
    ochreAmber           = OchreAmber,
    sunsetGold           = SunsetGold.copy(alpha = 0.28f),
    redDirt              = RedDirt.copy(alpha = 0.05f),
    skyBlue              = SkyBlue,
    priceEmerald         = PriceEmerald,
    alertRed             = AlertRed,
    cautionAmber         = CautionAmber,
    fuelDiesel           = DieselGreen,
    fuelUnleaded         = UlpOrange,
    fuelPremium          = PulpRed,
    fuelLpg              = LpgBlue,
    pageBg               = WarmSandstone,
    cardBg               = ParchmentLight,
    cardBgCourtesy       = LightSandCard,
    cardBgHighlight      = PureCream,
    cardBgMuted          = SandChip,
    cardBorder           = SandBorder,
    cardBorderHighlight  = SandBorderHighlight,
    textPrimary          = CharcoalInk,
    textMuted            = SageInkMuted,
    textLink             = ForestEucalyptus,
    textOnFill           = PureCream,
    textOnFillMuted      = Color(0xFFCFE0D3),

    insightGoodBg        = SunlitGoodBg,
    insightGoodLabel     = SunlitGoodInk,
    insightWarnBg        = SunlitWarnBg,
    insightWarnLabel     = SunlitWarnInk,
    insightBadBg         = SunlitBadBg,
    insightBadLabel      = SunlitBadInk,

    sentimentBadBg       = SunlitBadBg,
    sentimentBadLabel    = SunlitBadInk,

    badgePositiveBg      = PureCream,
    badgePositiveLabel   = CharcoalInk,
    badgeNegativeBg      = WarmSandstone,
    badgeNegativeLabel   = CharcoalInk,

    fabBg                = ForestEucalyptus,
    fabIcon              = PureCream,
    fabPttBg             = SpeechBubbleCream,
    fabPttIcon           = CharcoalInk,

    chipBg               = ForestEucalyptus,
    chipText             = NavInactiveSage,
    chromePillBg         = ChromePillBg,
    chromePillMutedBg    = ChromePillMutedBg,
    chromeOnlineGreen    = ChromeOnlineEmerald,
    chromeGpsBlue        = ChromeGpsSky,
    chromeAlertOrange    = ChromeAlertCoral,
    dangerBadgeBg        = DuskGoodBg,
    compactBadgeBg       = DuskWarnBg,
    compactBadgeText     = DuskWarnInk,
    waterfallScrim       = SurfaceScrimDark,
    searchPillBg         = PureCream,
    dangerActionBadgeBg  = SunlitBadBg,
    dangerActionBadgeText = CharcoalInk,
    speedLimitRed        = PulpRed,
    speedLimitText       = PureCream,
)

/**
 * Dark extended set, passed the same named arguments as the Sunlit one so every role is filled.
 * Text switches to PureCream and NightMutedText, links use NightGoldLabel, and chipBg becomes
 * OchreAmber. textOnFillMuted is an inline literal repeated in both sets rather than a named
 * constant, so the two occurrences must be edited together.
 */
internal val DuskExtendedColors = HitchNavExtendedColors(
    isDuskMode           = true,
    deepEucalyptus       = DeepEucalyptus,
    forestEucalyptus     = ForestEucalyptus,
    darkMoss             = DarkMoss,
    brandOrange          = BrandOrange,
    charcoalInk          = CharcoalInk,
    brandOrangeLip       = BrandOrangeLip,
    ochreAmber           = OchreAmber,
    sunsetGold           = SunsetGold.copy(alpha = 0.28f),
    redDirt              = RedDirt.copy(alpha = 0.05f),
    skyBlue              = SkyBlue,
    priceEmerald         = PriceEmerald,
    alertRed             = AlertRed,
    cautionAmber         = CautionAmber,
    fuelDiesel           = DieselGreen,
    fuelUnleaded         = UlpOrange,
    fuelPremium          = PulpRed,
    fuelLpg              = LpgBlue,
    pageBg               = DeepBushBg,
    cardBg               = NightMoss,
    cardBgCourtesy       = NightGumSurface,
    cardBgHighlight      = NightRaisedSurface,
    cardBgMuted          = RecessedMoss,
    cardBorder           = BushBorder,
    cardBorderHighlight  = BushBorderHi,
    textPrimary          = PureCream,
    textMuted            = NightMutedText,
    textLink             = NightGoldLabel,
    textOnFill           = PureCream,
    textOnFillMuted      = Color(0xFFCFE0D3),

    insightGoodBg        = DuskGoodBg,
    insightGoodLabel     = DuskGoodInk,
    insightWarnBg        = DuskWarnBg,
    insightWarnLabel     = DuskWarnInk,
    insightBadBg         = DuskBadBg,
    insightBadLabel      = DuskBadInk,

    sentimentBadBg       = DuskBadBg,
    sentimentBadLabel    = DuskBadInk,

    badgePositiveBg      = PureCream,
    badgePositiveLabel   = CharcoalInk,
    badgeNegativeBg      = WarmSandstone,
    badgeNegativeLabel   = CharcoalInk,

    fabBg                = ForestEucalyptus,
    fabIcon              = PureCream,
    fabPttBg             = SpeechBubbleCream,
    fabPttIcon           = CharcoalInk,

    chipBg               = OchreAmber,
    chipText             = NavInactiveSage,
    chromePillBg         = ChromePillBg,
    chromePillMutedBg    = ChromePillMutedBg,
    chromeOnlineGreen    = ChromeOnlineEmerald,
    chromeGpsBlue        = ChromeGpsSky,
    chromeAlertOrange    = ChromeAlertCoral,
    dangerBadgeBg        = DuskGoodBg,
    compactBadgeBg       = DuskWarnBg,
    compactBadgeText     = DuskWarnInk,
    waterfallScrim       = SurfaceScrimDark,
    searchPillBg         = PureCream,
    dangerActionBadgeBg  = SunlitBadBg,
    dangerActionBadgeText = CharcoalInk,
    speedLimitRed        = PulpRed,
    speedLimitText       = PureCream,
)

/**
 * Material 3 light scheme matching the Sunlit set. Primary is BrandOrange with CharcoalInk
 * content, the containers reuse the light status pairs, and surfaceContainer steps from PureCream
 * at lowest to WarmSandstone at highest. Roles not passed, such as inversePrimary or scrim, keep
 * lightColorScheme's baseline defaults.
 */
internal val SunlitColorScheme = lightColorScheme(
    primary            = BrandOrange,
    onPrimary          = CharcoalInk,
    primaryContainer   = SunlitWarnBg,
    onPrimaryContainer = SunlitWarnInk,
    secondary            = ForestEucalyptus,
    onSecondary          = PureCream,
    secondaryContainer   = SunlitGoodBg,
    onSecondaryContainer = SunlitGoodInk,
    tertiary            = PriceEmerald,
    onTertiary          = PureCream,
    tertiaryContainer   = SunlitGoodBg,
    onTertiaryContainer = SunlitGoodInk,
    background   = WarmSandstone,
    onBackground = CharcoalInk,
    surface   = LightSandCard,
    onSurface = CharcoalInk,
    surfaceVariant   = SandChip,
    onSurfaceVariant = SageInkMuted,
    error          = AlertRed,
    onError        = PureCream,
    errorContainer   = SunlitBadBg,
    onErrorContainer = SunlitBadInk,
    outline        = SandBorder,
    outlineVariant = SandBorderHighlight,
    surfaceContainer           = LightSandCard,
    surfaceContainerHigh       = SandChip,
    surfaceContainerHighest    = WarmSandstone,
    surfaceContainerLow        = ParchmentLight,
    surfaceContainerLowest     = PureCream,
)

/**
 * Dark scheme matching the Dusk set. surfaceContainer climbs from RecessedMoss through NightMoss,
 * NightGumSurface and NightRaisedSurface to ForestEucalyptus, and secondary becomes OchreAmber
 * with CharcoalInk content. Unlisted roles take darkColorScheme's baseline defaults.
 */
internal val DuskColorScheme = darkColorScheme(
    primary            = BrandOrange,
    onPrimary          = CharcoalInk,
    primaryContainer   = DuskWarnBg,
    onPrimaryContainer = DuskWarnInk,
    secondary            = OchreAmber,
    onSecondary          = CharcoalInk,
    secondaryContainer   = ForestEucalyptus,
    onSecondaryContainer = PureCream,
    tertiary            = PriceEmerald,
    onTertiary          = PureCream,
    tertiaryContainer   = DuskGoodBg,
    onTertiaryContainer = DuskGoodInk,
    background   = DeepBushBg,
    onBackground = PureCream,
    surface   = NightGumSurface,
    onSurface = PureCream,
    surfaceVariant   = NightRaisedSurface,
    onSurfaceVariant = NightMutedText,
    error          = AlertRed,
    onError        = PureCream,
    errorContainer   = DuskBadBg,
    onErrorContainer = DuskBadInk,
    outline        = BushBorder,
    outlineVariant = BushBorderHi,
    surfaceContainer        = NightGumSurface,
    surfaceContainerHigh    = NightRaisedSurface,
    surfaceContainerHighest = ForestEucalyptus,
    surfaceContainerLow     = NightMoss,
    surfaceContainerLowest  = RecessedMoss,
)

/**
 * Because this is a static composition local, providing a different set recomposes the whole
 * subtree under the provider rather than only the places that read it. Without any provider, reads
 * return SunlitExtendedColors.
 */
val LocalHitchNavColors = staticCompositionLocalOf { SunlitExtendedColors }
