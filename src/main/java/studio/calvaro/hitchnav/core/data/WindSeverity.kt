package studio.calvaro.hitchnav.core.data

/** Calm / breezy / strong on Open-Meteo gust speeds. */
enum class WindSeverity { CALM, BREEZY, STRONG }
