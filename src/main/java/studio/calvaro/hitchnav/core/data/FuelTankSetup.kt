/*
 * Builds the tank-size text for a vehicle choice and turns the final entry into litres, with
 * manual values clamped.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

/**
 * Fuel prompt safety: prefills arrival-tank text when spec exists, falls back to 80 L.
 * Manual entries are clamped to 15–1500 L.
 */

object FuelTankSetup {
    const val FALLBACK_LITRES = 80.0
    /**
     * A positive spec size wins and is rounded to a whole number, so 72.6 becomes "73"; otherwise
     * a blank current text becomes "80".
     */
    fun tankTextForSelection(spec: VehicleSpecification?, currentText: String = "80"): String {
        val spl = spec?.fuelTankLitres ?: 0.0
        return if (spl > 0) {
            String.format(Locale.US, "%.0f", spl)
        } else {
            currentText.ifBlank { String.format(Locale.US, "%.0f", FALLBACK_LITRES) }
        }
    }

    /** Parse manual entry, otherwise use the fallback. */
    fun resolveFinalLitres(manualText: String, fallbackLitres: Double): Double {
        val manual = manualText.trim().toDoubleOrNull()
        // "2000" gives 1500 and "abc" gives fallbackLitres; the fallback itself is not clamped.
        return if (manual != null) manual.coerceIn(15.0, 1500.0) else fallbackLitres
    }
}
