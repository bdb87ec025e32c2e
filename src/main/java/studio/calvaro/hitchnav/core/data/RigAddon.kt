/*
 * Holds one fitting's height and length contribution to a rig and round-trips it through org.json.
 * fromJson clamps negative sizes to zero and defaults missing numbers to zero and the flag to
 * false, so a parsed addon never subtracts from a rig.
 */
package studio.calvaro.hitchnav.core.data

import org.json.JSONObject

data class RigAddon(
    val id: String,
    val name: String,
    val heightMm: Int = 0,
    val lengthMm: Int = 0,
    val includedInBase: Boolean = false,
    /** When set, heights in the same group stack additively (e.g. 2 × 500mm rails = +1000mm). */
    val stackGroup: String? = null,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("heightMm", heightMm)
            put("lengthMm", lengthMm)
            put("includedInBase", includedInBase)
            // A blank group is left out entirely; fromJson also turns a blank group into null, so
            // both directions agree that blank means ungrouped.
            if (!stackGroup.isNullOrBlank()) {
                put("stackGroup", stackGroup)
            }
        }
    }

    companion object {
        fun fromJson(obj: JSONObject): RigAddon = RigAddon(
            id = obj.optString("id"),
            name = obj.optString("name"),
            heightMm = obj.optInt("heightMm", 0).coerceAtLeast(0),
            lengthMm = obj.optInt("lengthMm", 0).coerceAtLeast(0),
            includedInBase = obj.optBoolean("includedInBase", false),
            stackGroup = obj.optString("stackGroup", "").takeIf { it.isNotBlank() },
        )
    }
}
