package studio.calvaro.hitchnav.tools.antenna

// This file holds part of the antenna director screen's top-level declarations.
// It defines the fixed list of quick touring town presets used by that screen.
internal val QUICK_TOURING_TOWNS = listOf(
    QuickTownPreset("Brisbane, QLD",     -27.47, 153.02),
    QuickTownPreset("Adelaide, SA",      -34.93, 138.6),
    QuickTownPreset("Alice Springs, NT", -23.7, 133.88),
    QuickTownPreset("Perth, WA",         -31.95, 115.86),
    QuickTownPreset("Darwin, NT",        -12.46, 130.84),
    QuickTownPreset("Toowoomba, QLD",    -27.56, 151.95),
    QuickTownPreset("Cairns, QLD",       -16.92, 145.77),
    QuickTownPreset("Hobart, TAS",       -42.88, 147.33)
)
