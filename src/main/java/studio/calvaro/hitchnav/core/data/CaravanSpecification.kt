/*
 * Describes one caravan model and turns it into display text and search matches. fromJson reads a
 * record whose keys may be snake_case or camelCase. humanChoiceLabel and secondarySpecSummary
 * format the record for choice lists, and matchesQuery filters it by free text. A zero dimension
 * or weight counts as absent and is left out of summaries.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale
import org.json.JSONObject

data class CaravanSpecification(
    val id: String,
    val make: String,
    val model: String,
    val seriesGeneration: String = "",
    val yearRange: String = "",
    val bodyStyle: String = "",
    val lengthMm: Int = 0,
    val widthMm: Int = 0,
    val heightMm: Int = 0,
    val atmKg: Int = 0,
    val notes: String = "",
) {
    /** Choice label with a parenthetical, e.g. `2020 Make Model (series)`. */
    fun humanChoiceLabel(): String {
        val years = normalizeYears(yearRange)
        // With blank years the headline is just make and model.
        val headline = if (years.isNotBlank()) "$years $make $model".trim() else shortLabel
        // Series takes priority over body style, whose underscores become spaces, e.g. pop_top
        // gives (pop top).
        val paren = seriesGeneration.trim().ifBlank { bodyStyle.replace('_', ' ').trim() }
        return if (paren.isNotBlank()) "$headline ($paren)" else headline
    }

    /** Compact height, length and ATM summary line. */
    fun secondarySpecSummary(): String {
        val parts = ArrayList<String>(3)
        // Millimetres are shown as metres to one decimal, e.g. 2600 gives Height 2.6m, and
        // Locale.US keeps the dot.
        if (heightMm > 0) parts.add("Height ${"%.1fm".format(Locale.US, heightMm / 1000.0)}")
        if (lengthMm > 0) parts.add("Length ${"%.1fm".format(Locale.US, lengthMm / 1000.0)}")
        if (atmKg > 0) parts.add("ATM ${"%,d kg".format(Locale.US, atmKg)}")
        return parts.joinToString(" • ")
    }

    val shortLabel: String
        get() = "$make $model".trim()

    fun matchesQuery(query: String): Boolean {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return true
        val haystack = (
            "$yearRange $make $model $seriesGeneration $bodyStyle $notes"
        ).lowercase(Locale.ROOT)
        // Every non-blank token must occur somewhere in the haystack, in any order and as a
        // substring, so "pop 2020" matches a 2020 pop_top record.
        return q.split(' ').filter { it.isNotBlank() }.all { haystack.contains(it) }
    }

    companion object {
        fun fromJson(obj: JSONObject): CaravanSpecification {
            // A positive atm_kg wins, otherwise gvm_kg is used, defaulting to 0.
            val atm =
                obj.optInt("atm_kg", 0).takeIf { it > 0 } ?: obj.optInt("gvm_kg")
            return CaravanSpecification(
                id = obj.optString("id"),
                make = obj.optString("make"),
                model = obj.optString("model"),
                seriesGeneration =
                    obj.optString("series_generation", obj.optString("seriesGeneration")),
                yearRange = obj.optString("year_range", obj.optString("yearRange")),
                bodyStyle = obj.optString("body_type", obj.optString("body_style")),
                lengthMm = obj.optInt("length_mm"),
                widthMm = obj.optInt("width_mm"),
                heightMm = obj.optInt("height_mm"),
                atmKg = atm,
                notes = obj.optString("notes"),
            )
        }
    }
}
