/*
 * Cleans year-range text by trimming it and removing every hyphen.
 */
@file:JvmName("VehicleSpecificationKt")

package studio.calvaro.hitchnav.core.data

internal fun normalizeYears(raw: String): String =
    raw.trim()
        .replace("", "")
        .replace("-", "")
