/*
 * Converts vehicle dimensions to and from JSON. toJson writes every base field and both add-on
 * arrays, and writes each measured override only when it is set. fromJson fills any missing key
 * with a default, clamps negative base values to zero, builds add-ons through RigAddon, and reads
 * each override back as null unless it is positive.
 */
package studio.calvaro.hitchnav.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Vehicle dimensions as base measurements plus modifiers (chassis lift, tyre radius gain,
 * roof and length add-ons).
 *
 * [measuredHeightOverrideMm] / [measuredLengthOverrideMm] hold optional measured values kept
 * apart from [baseHeightMm] / [baseLengthMm]. They are serialised only when present.
 */
data class UnitDimensionSpec(
    val baseHeightMm: Int,
    val baseLengthMm: Int,
    val baseWidthMm: Int = 0,
    val chassisLiftMm: Int = 0,
    val tyreRadiusGainMm: Int = 0,
    val roofAddons: List<RigAddon> = emptyList(),
    val lengthAddons: List<RigAddon> = emptyList(),
    val measuredHeightOverrideMm: Int? = null,
    val measuredLengthOverrideMm: Int? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("baseHeightMm", baseHeightMm)
        put("baseLengthMm", baseLengthMm)
        put("baseWidthMm", baseWidthMm)
        put("chassisLiftMm", chassisLiftMm)
        put("tyreRadiusGainMm", tyreRadiusGainMm)
        put("roofAddons", JSONArray().apply { roofAddons.forEach { put(it.toJson()) } })
        put("lengthAddons", JSONArray().apply { lengthAddons.forEach { put(it.toJson()) } })
        // Null overrides leave their key out entirely, so a round trip through fromJson gives null
        // again, because measuredMm returns null for a missing key.
        measuredHeightOverrideMm?.let { put("measuredHeightOverrideMm", it) }
        measuredLengthOverrideMm?.let { put("measuredLengthOverrideMm", it) }
    }

    companion object {
        fun fromJson(obj: JSONObject): UnitDimensionSpec {
            fun addons(key: String): List<RigAddon> {
                // A missing or non-array key yields an empty list instead of failing.
                val arr = obj.optJSONArray(key) ?: return emptyList()
                return buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped silently, so [obj, 5, obj]
                        // gives two add-ons.
                        arr.optJSONObject(i)?.let { add(RigAddon.fromJson(it)) }
                    }
                }
            }
            // A missing key or an explicit null means no override; a non-positive value is
            // treated as "no override" rather than a 0 mm override.
            fun measuredMm(key: String): Int? {
                if (!obj.has(key) || obj.isNull(key)) return null
                // optInt falls back to 0 when the value cannot be read as a number, and 0 then
                // becomes null. For example, -5 and "abc" both give null, while 2900 is kept.
                return obj.optInt(key, 0).takeIf { it > 0 }
            }
            // Base values are clamped at zero. A missing baseHeightMm becomes 0, and -20 also
            // becomes 0.
            return UnitDimensionSpec(
                baseHeightMm = obj.optInt("baseHeightMm", 0).coerceAtLeast(0),
                baseLengthMm = obj.optInt("baseLengthMm", 0).coerceAtLeast(0),
                baseWidthMm = obj.optInt("baseWidthMm", 0).coerceAtLeast(0),
                chassisLiftMm = obj.optInt("chassisLiftMm", 0).coerceAtLeast(0),
                tyreRadiusGainMm = obj.optInt("tyreRadiusGainMm", 0).coerceAtLeast(0),
                roofAddons = addons("roofAddons"),
                lengthAddons = addons("lengthAddons"),
                measuredHeightOverrideMm = measuredMm("measuredHeightOverrideMm"),
                measuredLengthOverrideMm = measuredMm("measuredLengthOverrideMm"),
            )
        }
    }
}
