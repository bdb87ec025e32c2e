/*
 * Holds the catalogue of dialogue capabilities. Each capability is a CapabilitySpec keyed by its
 * lowercased id and also grouped under its lowercased legacy tool name. The companion builds the
 * registry from JSON text, a file or a bundled asset. A parse failure or an empty capability list
 * yields the hard-coded built-in set, so callers always get a usable registry. findByToolName
 * routes some tool and action pairs to fixed ids, then tries the name as an id, then as a legacy
 * tool, and the tier and offline queries add defaults on top of it.
 */
package studio.calvaro.hitchnav.core.dialogue

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * The constructor is private, so instances come only from the companion factories, which key both
 * maps in lowercase to match the lowercased lookups below.
 */
class HitchCapabilityRegistry private constructor(
    val schemaVersion: String,
    val universalConcepts: Set<String>,
    private val capabilitiesById: Map<String, CapabilitySpec>,
    private val capabilitiesByTool: Map<String, List<CapabilitySpec>>
) {
    val capabilityCount: Int get() = capabilitiesById.size

    /**
     * Returns a new list in the map's insertion order, which is the order capabilities were first
     * added.
     */
    fun allCapabilities(): List<CapabilitySpec> = capabilitiesById.values.toList()

    /**
     * The input is trimmed and lowercased, so " Guardian_Pause " finds guardian_pause; an unknown
     * id gives null.
     */
    fun findById(id: String): CapabilitySpec? = capabilitiesById[id.trim().lowercase()]

    fun byDomain(domain: String): List<CapabilitySpec> {
        val normalized = domain.trim().uppercase()
        // The comparison ignores case, so the uppercase step changes nothing beyond the trim. A
        // domain with no specs gives an empty list.
        return capabilitiesById.values.filter { it.domain.equals(normalized, ignoreCase = true) }
    }

    /**
     * The tool name and action are both normalised, so "UHF_Action" with " ON_AIR " still routes
     * to uhf_go_on_air.
     */
    fun findByToolName(toolName: String, action: String? = null): CapabilitySpec? {
        val tool = toolName.trim().lowercase()
        val normalizedAction = action?.trim()?.lowercase()
        // Some legacy tools resolve to different capabilities depending on the action;
        // unmatched actions fall through to the id / legacy tool lookup below.
        if (tool == "uhf_action" && (normalizedAction == "on_air" || normalizedAction == "off_air")) {
            return findById("uhf_go_on_air")
        }
        if (tool == "uhf_action" && normalizedAction == "nearby") {
            return findById("read_uhf_nearby")
        }
        // Any non-empty action other than pause or open, e.g. "ping", gives guardian_check_in. A
        // null or blank action falls through to the generic lookups, and in the built-in set those
        // return guardian_check_in because it is the first guardian_action entry.
        if (tool == "guardian_action") {
            when (normalizedAction) {
                "pause", "open" -> return findById("guardian_pause")
                else -> if (!normalizedAction.isNullOrEmpty()) return findById("guardian_check_in")
            }
        }
        // walkaround_check always returns here, even with a null result when the target id is
        // absent, so it never reaches the legacy-tool lookup.
        if (tool == "walkaround_check") {
            return if (normalizedAction == "complete_all") findById("complete_all_walkaround")
            else findById("spoken_walkaround_check")
        }
        if (tool == "voice_control" && normalizedAction == "repeat") return findById("repeat_last_instruction")
        if (tool == "voice_control" && (normalizedAction == "mute" || normalizedAction == "unmute")) {
            return findById("audio_mute_control")
        }
        // A tool string that is itself a capability id takes priority over the legacy-tool
        // grouping.
        findById(tool)?.let { return it }
        // Several specs can share a legacy tool, and the first one added wins. For example,
        // uhf_action with action "scan" gives read_uhf_nearby in the built-in set, because it is
        // listed before uhf_go_on_air.
        return capabilitiesByTool[tool]?.firstOrNull()
    }

    /**
     * An unrecognised tool or action defaults to CONFIRM_REQUIRED, so an unknown command still
     * needs confirmation instead of running instantly.
     */
    fun safetyTierFor(idOrTool: String, action: String? = null): SafetyTier =
        findByToolName(idOrTool, action)?.safetyTier ?: SafetyTier.CONFIRM_REQUIRED

    /**
     * An unrecognised tool is treated as offline capable.
     */
    fun isOfflineCapable(idOrTool: String, action: String? = null): Boolean =
        findByToolName(idOrTool, action)?.offlineCapable ?: true

    companion object {
        const val ASSET_NAME = "hitch_capabilities.json"

        fun fromJson(rawJson: String): HitchCapabilityRegistry {
            // Malformed JSON yields the built-in set instead of throwing.
            val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return builtInFallback()
            val version = root.optString("schema_version", "1.0.0")
            val concepts = mutableSetOf<String>()
            root.optJSONArray("universal_concepts")?.let { arr ->
                for (index in 0 until arr.length()) {
                    // Missing or blank entries are skipped, and the set drops repeated concepts.
                    val value = arr.optString(index, "").trim()
                    if (value.isNotEmpty()) concepts.add(value)
                }
            }
            val capabilitiesById = mutableMapOf<String, CapabilitySpec>()
            val capabilitiesByTool = mutableMapOf<String, MutableList<CapabilitySpec>>()
            root.optJSONArray("capabilities")?.let { arr ->
                for (index in 0 until arr.length()) {
                    // Array entries that are not objects, or that have a blank id, are skipped
                    // without failing the whole load.
                    val item = arr.optJSONObject(index) ?: continue
                    val id = item.optString("id", "").trim()
                    if (id.isEmpty()) continue
                    // The raw tier string is kept alongside the parsed enum, so an unrecognised
                    // value stays visible on the spec.
                    val tierRaw = item.optString("safety_tier", "CONFIRM_REQUIRED")
                    val slots = mutableMapOf<String, String>()
                    item.optJSONObject("slots")?.let { slotsObj ->
                        slotsObj.keys().forEach { key -> slots[key] = slotsObj.optString(key, "") }
                    }
                    // A literal "null" string, in any case, counts as no legacy tool, the same as
                    // a blank or missing field.
                    val legacyTool = item.optString("legacy_v2_tool_name", "").trim().takeIf {
                        it.isNotEmpty() && !it.equals("null", ignoreCase = true)
                    }
                    val handler = item.optString("current_kotlin_handler", "").trim().takeIf {
                        it.isNotEmpty() && !it.equals("null", ignoreCase = true)
                    }
                    val spec = CapabilitySpec(
                        id = id,
                        domain = item.optString("domain", "TOOLS"),
                        status = item.optString("status", "READY"),
                        safetyTier = SafetyTier.fromJsonTier(tierRaw),
                        rawSafetyTier = tierRaw,
                        internetRequirement = InternetRequirement.fromJson(item.optString("requires_internet", "")),
                        fleetHirerAllowed = item.optBoolean("fleet_hirer_allowed", true),
                        description = item.optString("description", ""),
                        slots = slots,
                        legacyToolName = legacyTool,
                        handler = handler
                    )
                    // A repeated id replaces the earlier spec in the id map. The legacy-tool list
                    // below still keeps both specs.
                    capabilitiesById[id.lowercase()] = spec
                    legacyTool?.let { capabilitiesByTool.getOrPut(it.lowercase()) { mutableListOf() }.add(spec) }
                }
            }
            // If no capabilities survive parsing, the registry falls back to the built-in set, so
            // it is never empty.
            return if (capabilitiesById.isEmpty()) builtInFallback()
            else HitchCapabilityRegistry(version, concepts, capabilitiesById, capabilitiesByTool)
        }

        /**
         * Read errors, such as a missing file, also yield the built-in set.
         */
        fun fromFile(file: File): HitchCapabilityRegistry =
            runCatching { fromJson(file.readText(Charsets.UTF_8)) }.getOrElse { builtInFallback() }

        fun load(context: Context): HitchCapabilityRegistry =
            runCatching {
                // The application context is used for asset access, and use closes the reader even
                // when parsing throws.
                context.applicationContext.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use { reader ->
                    fromJson(reader.readText())
                }
            }.getOrElse { builtInFallback() }

        fun builtInFallback(): HitchCapabilityRegistry {
            // The order of this list sets which spec findByToolName picks first for a shared
            // legacy tool, such as uhf_action or voice_control.
            val list = listOf(
                fallbackSpec("navigate_to_destination", "NAVIGATION", SafetyTier.CONFIRM_REQUIRED, "navigate_to"),
                fallbackSpec("add_route_stop", "NAVIGATION", SafetyTier.CONFIRM_REQUIRED, "add_stop"),
                fallbackSpec("cancel_active_route", "NAVIGATION", SafetyTier.CONFIRM_REQUIRED, "cancel_route"),
                fallbackSpec("mark_hazard_pin", "NAVIGATION", SafetyTier.CONFIRM_REQUIRED, "mark_spot"),
                fallbackSpec("backtrack_to_pin", "NAVIGATION", SafetyTier.CONFIRM_REQUIRED, "backtrack"),
                fallbackSpec("save_favourite_place", "NAVIGATION", SafetyTier.CONFIRM_REQUIRED, "save_favorite"),
                fallbackSpec("trip_recording", "NAVIGATION", SafetyTier.CONFIRM_REQUIRED, "trip_control"),
                fallbackSpec("find_camp_or_rest_area", "CAMP_STOPS", SafetyTier.INSTANT_SAFE, "find_camp"),
                fallbackSpec("find_fuel_station", "CAMP_STOPS", SafetyTier.INSTANT_SAFE, "find_fuel"),
                fallbackSpec("find_supplies", "CAMP_STOPS", SafetyTier.INSTANT_SAFE, "find_supplies"),
                fallbackSpec("find_ev_charger", "CAMP_STOPS", SafetyTier.INSTANT_SAFE, "find_ev_charger"),
                fallbackSpec("manage_fuel_discount", "CAMP_STOPS", SafetyTier.CONFIRM_REQUIRED, "fuel_discount"),
                fallbackSpec("log_fuel_fillup", "CAMP_STOPS", SafetyTier.CONFIRM_REQUIRED, "log_fuel"),
                fallbackSpec("report_fuel_price", "CAMP_STOPS", SafetyTier.CONFIRM_REQUIRED, "update_fuel_price"),
                fallbackSpec("check_mobile_coverage", "COVERAGE", SafetyTier.INSTANT_SAFE, "check_coverage"),
                fallbackSpec("antenna_director", "TOOLS", SafetyTier.INSTANT_SAFE, "antenna_director"),
                fallbackSpec("offline_map_pack_status", "TOOLS", SafetyTier.INSTANT_SAFE, "update_map_data"),
                fallbackSpec("cockpit_control", "TOOLS", SafetyTier.INSTANT_SAFE, "cockpit_control"),
                fallbackSpec("set_towing_mode", "RIG_SAFETY", SafetyTier.CONFIRM_REQUIRED, "set_towing_mode"),
                fallbackSpec("add_garage_vehicle", "RIG_SAFETY", SafetyTier.CONFIRM_REQUIRED, "add_vehicle"),
                fallbackSpec("remove_garage_vehicle", "RIG_SAFETY", SafetyTier.CONFIRM_REQUIRED, "remove_vehicle"),
                fallbackSpec("spoken_walkaround_check", "CHECKLIST", SafetyTier.HARD_BLOCK_OR_PARKED_ONLY, "walkaround_check"),
                fallbackSpec("complete_all_walkaround", "CHECKLIST", SafetyTier.HARD_BLOCK_OR_PARKED_ONLY, "walkaround_check"),
                fallbackSpec("open_emergency_medical", "ROADSIDE", SafetyTier.HARD_BLOCK_OR_PARKED_ONLY, "medical_emergency"),
                fallbackSpec("guardian_check_in", "ROADSIDE", SafetyTier.CONFIRM_REQUIRED, "guardian_action"),
                fallbackSpec("guardian_pause", "ROADSIDE", SafetyTier.CONFIRM_REQUIRED, "guardian_action"),
                fallbackSpec("read_uhf_nearby", "TELEGRAPH", SafetyTier.INSTANT_SAFE, "uhf_action"),
                fallbackSpec("uhf_go_on_air", "TELEGRAPH", SafetyTier.CONFIRM_REQUIRED, "uhf_action", InternetRequirement.REQUIRED),
                fallbackSpec("audio_mute_control", "AUDIO_CONTROL", SafetyTier.INSTANT_SAFE, "voice_control"),
                fallbackSpec("repeat_last_instruction", "AUDIO_CONTROL", SafetyTier.INSTANT_SAFE, "voice_control")
            )
            // The ids here are already lowercase literals, so they match the lowercased lookups
            // without conversion.
            val byId = list.associateBy { it.id }
            val byTool = mutableMapOf<String, MutableList<CapabilitySpec>>()
            list.forEach { spec ->
                spec.legacyToolName?.let { byTool.getOrPut(it) { mutableListOf() }.add(spec) }
            }
            // The built-in registry reports the same version string that fromJson uses by default,
            // and it has no universal concepts.
            return HitchCapabilityRegistry("1.0.0", emptySet(), byId, byTool)
        }

        /**
         * fleetHirerAllowed is false only for complete_all_walkaround. The description is derived
         * from the id, e.g. "find_fuel_station" becomes "find fuel station". Internet defaults to
         * NEVER, and only uhf_go_on_air overrides it.
         */
        private fun fallbackSpec(
            id: String,
            domain: String,
            tier: SafetyTier,
            legacyTool: String,
            internet: InternetRequirement = InternetRequirement.NEVER
        ) = CapabilitySpec(
            id = id,
            domain = domain,
            status = "READY",
            safetyTier = tier,
            rawSafetyTier = tier.name,
            internetRequirement = internet,
            fleetHirerAllowed = id != "complete_all_walkaround",
            description = id.replace('_', ' '),
            slots = emptyMap(),
            legacyToolName = legacyTool
        )
    }
}
