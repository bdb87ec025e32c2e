/*
 * Serializes a tow-vehicle setup to and from JSON. toJson writes every field but leaves out
 * towedUnit when it is null. fromJson reads the fields back, passes each unit to
 * UnitDimensionSpec, and fills in defaults for absent keys.
 */
package studio.calvaro.hitchnav.core.data

import org.json.JSONObject

/**
 * Tow vehicle and optional towed unit.
 *
 * @property towedUnit Null when no towed unit is set.
 */
data class GarageVehicleSpec(
    val specSource: RigSpecSource = RigSpecSource.CATALOG,
    val dimensionsConfirmedByUser: Boolean = false,
    val towUnit: UnitDimensionSpec,
    val towedUnit: UnitDimensionSpec? = null,
    /** Coupling length allowance between towing hitch and trailer coupling, millimetres. */
    val hitchCouplingAllowanceMm: Int = 0,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("specSource", specSource.name)
        put("dimensionsConfirmedByUser", dimensionsConfirmedByUser)
        put("towUnit", towUnit.toJson())
        if (towedUnit != null) put("towedUnit", towedUnit.toJson())
        put("hitchCouplingAllowanceMm", hitchCouplingAllowanceMm)
    }

    companion object {
        /**
         * Returns null only when towUnit is missing, since it is the one required unit. An absent
         * towedUnit stays null, and a negative allowance such as -50 is clamped to 0 to match the
         * non-negative default.
         */
        fun fromJson(obj: JSONObject): GarageVehicleSpec? {
            val tow = obj.optJSONObject("towUnit") ?: return null
            val tugObj = obj.optJSONObject("towedUnit")
            val src = RigSpecSource.fromName(obj.optString("specSource", "CATALOG"))
            val confirmed = obj.optBoolean("dimensionsConfirmedByUser", false)
            return GarageVehicleSpec(
                specSource = src,
                dimensionsConfirmedByUser = confirmed,
                towUnit = UnitDimensionSpec.fromJson(tow),
                towedUnit = tugObj?.let { UnitDimensionSpec.fromJson(it) },
                hitchCouplingAllowanceMm = obj.optInt("hitchCouplingAllowanceMm", 0).coerceAtLeast(0),
            )
        }
    }
}
