/*
 * Holds one catalogue vehicle's text fields, its sizes in millimetres and its masses in kilograms,
 * and turns them into search matches and display labels. fromJson builds an instance from a
 * JSONObject that may use snake_case or camelCase keys and may give sizes as millimetre integers
 * or metre doubles. The label methods build on each other: humanChoiceLabel combines
 * normalizeYears, shortLabel, friendlyBodyLabel and friendlyFuelLabel, and friendlyFuelLabel falls
 * back to resolvedFuelType.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Equality and copy come from every constructor field, including id and catalogKind.
 */
data class VehicleSpecification(
    val id: String,
    val make: String,
    val model: String,
    val seriesGeneration: String = "",
    val yearRange: String = "",
    val bodyType: String = "",
    val lengthMm: Int = 0,
    val widthMm: Int = 0,
    val heightMm: Int = 0,
    val gvmKg: Int = 0,
    val gcmKg: Int = 0,
    val brakedTowingCapacityKg: Int = 0,
    /** Fuel class from the catalogue; when empty it is guessed from the model text. */
    val fuelType: String = "",
    val fuelTankLitres: Double = 0.0,
    val notes: String = "",
    val catalogKind: VehicleCatalogKind = VehicleCatalogKind.TOW_VEHICLE
) {
    /**
     * The trim drops the joining space when one part is empty, so make "" and model "Ranger" give
     * "Ranger".
     */
    val shortLabel: String get() = "$make $model".trim()

    /** Make, model, series and years, skipping blank parts. */
    val displayLabel: String
        get() = listOf(make, model, seriesGeneration, yearRange)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /** Fuel grade; guessed from model hints when the catalogue has none. */
    fun resolvedFuelType(): FuelType = when {
        // A catalogue value always wins over the hints, and FuelType.fromName parses it.
        fuelType.isNotBlank() -> FuelType.fromName(fuelType)
        else -> {
            // Hints are case-insensitive substring matches on this joined text, so a hint can
            // match inside the notes or the body type as well as the model.
            val hintBlob = "$make $model $seriesGeneration $bodyType $notes"
            when {
                hintBlob.contains("Patrol", ignoreCase = true) &&
                    hintBlob.contains("", ignoreCase = true) ->
                    FuelType.PREMIUM_95
                // The first matching branch wins, so this check must stay ahead of
                // PETROL_MODEL_HINTS for this model to get PREMIUM_95 and not UNLEADED_91.
                hintBlob.contains("Silverado 1500", ignoreCase = true) ->
                    FuelType.PREMIUM_95
                // Text that matches no hint falls through to DIESEL.
                PETROL_MODEL_HINTS.any { hintBlob.contains(it, ignoreCase = true) } ->
                    FuelType.UNLEADED_91
                else -> FuelType.DIESEL
            }
        }
    }

    /** Short drivetrain label. */
    fun friendlyFuelLabel(): String {
        // Uppercasing once makes the contains checks case-insensitive. The electric and hybrid
        // markers are checked before the fuel grade, so a petrol hybrid reads "Hybrid".
        val blob = "$fuelType $model $seriesGeneration $notes".uppercase()
        if (blob.contains("ELECTRIC") ||
            blob.contains("") ||
            blob.contains("TESLA")
        ) {
            return "Electric"
        }
        if (blob.contains("HYBRID") || blob.contains("PHEV")) return "Hybrid"
        // This when has no else branch, so adding a FuelType constant means adding a branch here.
        return when (resolvedFuelType()) {
            FuelType.DIESEL, FuelType.PREMIUM_DIESEL -> "Diesel"
            FuelType.UNLEADED_91, FuelType.PREMIUM_95, FuelType.PREMIUM_98, FuelType.E10 -> "Petrol"
            FuelType.LPG -> ""
        }
    }

    /** Human-readable body label. */
    fun friendlyBodyLabel(): String = when (bodyType.uppercase()) {
        "MOTORHOME_CLASS_A", "MOTORHOME_CLASS_C" -> "Motorhome"
        "CAMPERVAN_CLASS_B" -> "Campervan"
        "4WD_WAGON", "WAGON_4WD" -> "4WD Wagon"
        "LIGHT_4WD" -> "Light 4WD"
        "DUAL_CAB_UTE" -> ""
        "SINGLE_CAB_UTE" -> ""
        "EXTRA_CAB_UTE" -> ""
        "LARGE_SUV" -> ""
        "MEDIUM_SUV" -> ""
        "SUV" -> ""
        "HEAVY_TRUCK" -> "Truck"
        "MEDIUM_TRUCK", "LIGHT_TRUCK" -> "Truck"
        "BUS_COACH" -> "Bus / Coach"
        else -> bodyType.replace('_', ' ').trim().split(' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { word ->
                word.lowercase().replaceFirstChar { c -> c.titlecase(Locale.ROOT) }
            }
    }

    /** Label as "years make model (body or series, fuel)". */
    fun humanChoiceLabel(): String {
        // When normalizeYears returns blank, the label starts with shortLabel.
        val years = normalizeYears(yearRange)
        val primary = if (years.isNotBlank()) {
            "$years $make $model".trim()
        } else {
            shortLabel
        }
        // Series text is preferred, and the body label is used only when the series is blank.
        val body = seriesGeneration.trim().ifBlank { friendlyBodyLabel() }
        val fuel = friendlyFuelLabel()
        // Blank parts are dropped and distinct removes a repeated value, so the body and fuel
        // labels can't duplicate each other.
        val secondary = listOf(body, fuel).filter { it.isNotBlank() }.distinct().joinToString("")
        // With no secondary text, no empty parentheses are added.
        return if (secondary.isNotBlank()) "$primary ($secondary)" else primary
    }

    /**
     * Only positive fields are added, always in the order height, length, GVM, towing capacity.
     * Sizes are divided by 1000.0, so 2850 mm becomes 2.85.
     */
    fun secondarySpecSummary(): String {
        // The capacity of four matches the most parts that can be added.
        val parts = ArrayList<String>(4)
        if (heightMm > 0) {
            parts += "Height ${String.format(Locale.US, "", heightMm / 1000.0)}"
        }
        if (lengthMm > 0) {
            parts += "Length ${String.format(Locale.US, "", lengthMm / 1000.0)}"
        }
        if (gvmKg > 0) {
            parts += "${String.format(Locale.US, "", gvmKg)}"
        }
        if (brakedTowingCapacityKg > 0) {
            parts += "${String.format(Locale.US, "", brakedTowingCapacityKg)}"
        }
        return parts.joinToString("")
    }

    /**
     * Every query word must appear somewhere in the lowercased fields, in any order. For example
     * "ranger 2019" matches model "Ranger" with yearRange "2019-2022", and a blank query matches
     * every vehicle.
     */
    fun matchesQuery(query: String): Boolean {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return true
        val blob = "$yearRange $make $model $seriesGeneration $bodyType $fuelType $notes"
            .lowercase(Locale.ROOT)
        // Splitting is on single spaces only, and the blank filter drops the empty pieces left by
        // repeated spaces.
        return q.split(' ').filter { it.isNotBlank() }.all { blob.contains(it) }
    }

    companion object {
        private val PETROL_MODEL_HINTS = listOf(
            "", "Outback", "Forester", "", "X-Trail", "Outlander",
            "", "Corolla", "Camry", "", "Swift", "", "Civic",
            "RAM 1500", "", "Tundra", "Tank 300", "Tank 500", "Shark 6"
        )

        fun fromJson(
            obj: JSONObject,
            kind: VehicleCatalogKind = VehicleCatalogKind.TOW_VEHICLE
        ): VehicleSpecification {
            // A positive millimetre integer is used when present; otherwise metres are multiplied
            // by 1000 and rounded, so 2.95 gives 2950, and when both are missing the value is 0.
            val heightMm = obj.optInt("height_mm", 0).takeIf { it > 0 }
                ?: (obj.optDouble("heightMeters", 0.0) * 1000).roundToInt()
            val lengthMm = obj.optInt("length_mm", 0).takeIf { it > 0 }
                ?: (obj.optDouble("lengthMeters", 0.0) * 1000).roundToInt()
            val widthMm = obj.optInt("width_mm", 0).takeIf { it > 0 }
                ?: (obj.optDouble("widthMeters", 0.0) * 1000).roundToInt()
            val gvmKg = obj.optInt("", 0).takeIf { it > 0 }
                ?: obj.optDouble("", 0.0).roundToInt()
            // A camelCase key is read only as the fallback when the snake_case key is missing, and
            // absent numbers become 0.
            return VehicleSpecification(
                id = obj.optString(""),
                make = obj.optString("make"),
                model = obj.optString("model"),
                seriesGeneration = obj.optString("series_generation", obj.optString("seriesGeneration")),
                yearRange = obj.optString("year_range", obj.optString("yearRange")),
                bodyType = obj.optString("body_type", obj.optString("bodyType")),
                lengthMm = lengthMm,
                widthMm = widthMm,
                heightMm = heightMm,
                gvmKg = gvmKg,
                gcmKg = obj.optInt("gcm_kg"),
                brakedTowingCapacityKg = obj.optInt("braked_towing_capacity_kg"),
                fuelType = obj.optString("fuel_type", obj.optString("fuelType")),
                fuelTankLitres = obj.optDouble(
                    "fuel_tank_litres",
                    obj.optDouble("tankCapacityLitres", 0.0)
                ),
                notes = obj.optString("notes"),
                catalogKind = kind
            )
        }
    }
}
