/*
 * Loads nationwide low-clearance hazards from a bundled JSON asset, caches them, and merges extra
 * pins from the database on top. ensureLoaded reads the asset on the IO dispatcher and stores the
 * result in a volatile cache that later calls and currentHazardsOrSeeds return directly. Parsing
 * drops rows with missing or out-of-range values. When no context, no readable asset or no valid
 * row is available, the seed hazards stand in. Merging appends each pin unless a close hazard with
 * a matching structure name exists, in which case both fold into one entry with the tightest
 * limits.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import studio.calvaro.hitchnav.tools.nav.AustralianClearanceRegistry
import studio.calvaro.hitchnav.tools.nav.ClearanceBridgeHazard

/**
 * Loads Australian low-clearance hazards for offline routing penalties.
 *
 * Primary source: bundled [assets/australian_clearances.json.gz], falling back to
 * [assets/australian_clearances.json] if the GZIP build is missing. See
 * [studio.calvaro.hitchnav.core.data.MasterAssetLoader.readJsonArray]. Seed hazards are **merged conservatively**
 * (never removed blindly) and used as fallback if the asset load fails.
 *
 * **Structure-aware, conservative merge:** when a pin sits within [MERGE_DEDUPE_METERS] of an existing
 * hazard, they are treated as the same structure and merged (tightest clearance kept, a real name upgrading
 * a generic `"Low Clearance (…)"` placeholder, and any `maxLengthMeters` carried forward) ONLY when their
 * *structure names identify the same structure* (see [sameStructure]). Two distinct structures that merely
 * sit close together are BOTH kept, so neither a low underpass nor a separate vehicle-length cap is silently
 * dropped from re-routing.
 */
object ClearanceRepository {
    private const val TAG = "ClearanceRepository"

    private const val ASSET_GZIP = "australian_clearances.json.gz"
    private const val ASSET_PLAIN = "australian_clearances.json"

    /**
     * Stays null until the first successful ensureLoaded, or after setCachedForTests(null).
     */
    @Volatile
    private var cachedBundled: List<ClearanceBridgeHazard>? = null

    /** Pins within this radius of an existing hazard may be merged into it. */
    private const val MERGE_DEDUPE_METERS = 50.0

    /**
     * Non-blocking: returns the cached bundled list, or the seed hazards while nothing is loaded yet.
     */
    fun currentHazardsOrSeeds(): List<ClearanceBridgeHazard> =
        cachedBundled ?: AustralianClearanceRegistry.HAZARDS

    /**
     * A set cache is returned as-is; otherwise the list is loaded, stored, then returned.
     */
    suspend fun ensureLoaded(context: Context): List<ClearanceBridgeHazard> = withContext(Dispatchers.IO) {
        cachedBundled?.let { return@withContext it }
        val loaded = loadBundledBlocking(context)
        cachedBundled = loaded
        loaded
    }

    /**
     * Bundled hazards merged with the clearance pins stored in [appDatabase], if one is given.
     */
    suspend fun loadMergedHazards(context: Context, appDatabase: AppDatabase? = null): List<ClearanceBridgeHazard> =
        withContext(Dispatchers.IO) {
            val bundled = ensureLoaded(context)
            // Without a database the extras are empty, so the merge returns the bundled list
            // itself.
            val extras = appDatabase?.loadClearanceHazardPins().orEmpty()
            mergeConservatively(bundled, extras)
        }

    /** Testable merge rules — never discard nationwide data from [base]. */
    fun mergeConservatively(
        base: List<ClearanceBridgeHazard>,
        extraPins: List<ClearanceBridgeHazard>,
    ): List<ClearanceBridgeHazard> = mergeConservativelyInternal(
        base,
        extraPins,
        respectDistinctStructures = true,
    )

    /**
     * With respectDistinctStructures false, names are ignored and proximity alone decides a match.
     */
    internal fun mergeConservativelyInternal(
        base: List<ClearanceBridgeHazard>,
        extraPins: List<ClearanceBridgeHazard>,
        respectDistinctStructures: Boolean,
    ): List<ClearanceBridgeHazard> {
        // Returns base itself rather than a copy when there is nothing to add.
        if (extraPins.isEmpty()) return base
        val result = base.toMutableList()
        for (pin in extraPins) {
            // The 0.001-degree box (about 111 m of latitude) cheaply rejects far rows before
            // haversine, and it is wider than the 50 m radius. Pins appended earlier are in result
            // too, so two close pins can merge with each other.
            val nearbyIndex = result.indexOfFirst { existing ->
                kotlin.math.abs(existing.lat - pin.lat) <= 0.001 &&
                    kotlin.math.abs(existing.lon - pin.lon) <= 0.001 &&
                    GuardianDeadlineCalculator.haversineMeters(
                        existing.lat,
                        existing.lon,
                        pin.lat,
                        pin.lon,
                    ) <= MERGE_DEDUPE_METERS &&
                    (!respectDistinctStructures || sameStructure(existing.name, pin.name))
            }
            // No close, same-structure match, so the pin is kept as a separate hazard.
            if (nearbyIndex < 0) {
                result.add(pin)
                continue
            }
            val old = result[nearbyIndex]
            // Dedupe hit: the same physical structure reported by two sources. Keep the more restrictive
            // clearance, upgrade a generic placeholder to the real structure name, and carry forward any
            // max-length cap (the tighter one if both have one).
            val mergedClearance = minOf(old.clearanceMeters, pin.clearanceMeters)
            // The old name wins unless it is a placeholder and the pin brings a real one.
            val mergedName = if (isGenericClearanceName(old.name) && !isGenericClearanceName(pin.name)) {
                pin.name
            } else {
                old.name
            }
            // For example, 19.0 and null give 19.0, and null with null stays null.
            val mergedMaxLen = listOfNotNull(old.maxLengthMeters, pin.maxLengthMeters).minOrNull()
            // Ties keep the old source. For example, old "OSM" (2) against pin "OFFICIAL_NSW" (3)
            // takes the pin's source.
            val mergedSource = if (clearanceSourcePriority(pin.source) > clearanceSourcePriority(old.source)) {
                pin.source
            } else {
                old.source
            }
            // copy keeps the old row's id, state and coordinates. Only the merged fields change.
            result[nearbyIndex] = old.copy(
                name = mergedName,
                clearanceMeters = mergedClearance,
                maxLengthMeters = mergedMaxLen,
                source = mergedSource,
            )
        }
        return result
    }

    /**
     * Overlays the seed hazards that carry a vehicle-length (`maxLengthMeters`) cap onto the loaded list,
     * so those caps are kept. A nearby loaded row can still tighten clearance, but a seed's
     * `maxLengthMeters` is never dropped.
     */
    private fun attachSeedLengthLimits(jsonList: List<ClearanceBridgeHazard>): List<ClearanceBridgeHazard> {
        // Only seeds that carry a length cap take part; seeds without one are not added to the
        // JSON data.
        val seedsWithLimits = AustralianClearanceRegistry.HAZARDS.filter { it.maxLengthMeters != null }
        if (seedsWithLimits.isEmpty()) return jsonList
        // Length-cap overlay: reconcile by proximity only, since seed names need not identify the structure
        // the same way the JSON rows do. Seeds are overlaid onto jsonList; rows of jsonList are never merged
        // with each other here.
        return mergeConservativelyInternal(jsonList, seedsWithLimits, respectDistinctStructures = false)
    }

    /** Generic placeholder names, such as the one [parseClearanceJsonArray] gives unnamed rows. */
    private val GENERIC_NAME_REGEX =
        Regex("""^\s*(?:low\s+)?clearance(?:\s*\([^)]*\))?\s*$""", RegexOption.IGNORE_CASE)

    /**
     * Null or blank counts as generic, so such a name never blocks a merge.
     */
    internal fun isGenericClearanceName(name: String?): Boolean {
        if (name.isNullOrBlank()) return true
        // Matches names such as "Clearance", "Low Clearance" or "Low Clearance (4.2m)".
        if (GENERIC_NAME_REGEX.containsMatchIn(name.trim())) return true
        // After dropping road-type words and height tokens, nothing identifying remains.
        return structureKey(name).isEmpty()
    }

    /**
     * Extracts the **stable structure-identifying** tokens from a clearance name by dropping road-type
     * words and pure height tokens. Two names that reduce to the same key are treated as the same
     * physical structure (safe to merge); differing keys mean BOTH rows must be kept:
     *   • `"4.6m Low Bridge"` vs `"Low Bridge"` → `""` vs `""` → same.
     * (Numbers other than bare height tokens stay significant; tokens like `"4.6m"` are dropped.)
     */
    internal fun structureKey(name: String?): String {
        // An empty key marks a name with no identifying words.
        if (name.isNullOrBlank()) return ""
        // "." is not in the token class, so "4.6m Low Bridge" splits into "4", "6m", "low" and
        // "bridge". All four are dropped, giving "". "Main Rd Underpass" reduces to "main".
        return Regex("[a-z0-9]+").findAll(name.lowercase())
            .map { it.value }
            .filter { t -> t !in NON_IDENTIFYING_TOKENS && !HEIGHT_TOKEN_REGEX.containsMatchIn(t) }
            .joinToString(" ")
    }

    /** True when two names identify the same structure and are safe to merge under the close-proximity rule. */
    private fun sameStructure(a: String?, b: String?): Boolean {
        // A generic name on either side has no stable identity; only the distance checks in the merge apply.
        if (isGenericClearanceName(a) || isGenericClearanceName(b)) return true
        // Both keys are non-empty here, because an empty key already made the name generic.
        return structureKey(a) == structureKey(b)
    }

    /** Higher wins when picking the merged source (OFFICIAL_* before OSM before anything else). */
    internal fun clearanceSourcePriority(source: String?): Int = when {
        // A missing source ranks the same as an unknown one.
        source.isNullOrBlank() -> 1
        source.startsWith("OFFICIAL_", ignoreCase = true) -> 3
        source.contains("OSM", ignoreCase = true) -> 2
        else -> 1
    }

    /**
     * Road-type and signage words that many different structures share, so they are left out of
     * the structure key.
     */
    private val NON_IDENTIFYING_TOKENS = setOf(
        "low", "clearance", "bridge", "overpass", "underpass", "rail", "culvert", "structure",
        "road", "rd", "highway", "hwy", "motorway", "mwy", "street", "st", "avenue", "ave",
        "drive", "dr", "lane", "ln", "official", "check", "signed", "sign",
    )

    /** A pure height token (`4.6`, `4.6m`, `460`) — supplies no identity, dropped from the key. */
    private val HEIGHT_TOKEN_REGEX = Regex("""^\d+(?:\.\d+)?m?$""")

    /** Bundled JSON → same shape as Room hazards. Exposed for unit tests. */
    internal fun loadBundledBlocking(context: Context?): List<ClearanceBridgeHazard> {
        // Without a context the asset cannot be read, so the seeds are returned.
        if (context == null) return AustralianClearanceRegistry.HAZARDS
        // A null array means neither asset could be read as JSON.
        val arr = MasterAssetLoader.readJsonArray(context, ASSET_PLAIN, ASSET_GZIP, TAG)
            ?: return AustralianClearanceRegistry.HAZARDS
        val list = parseClearanceJsonArray(arr)
        // An asset with no valid rows falls back to the seeds rather than leaving an empty list.
        if (list.isEmpty()) return AustralianClearanceRegistry.HAZARDS
        Log.i(TAG, "Loaded ${list.size} nationwide clearances from $ASSET_GZIP")
        // Keep the seeds' max-length caps (vehicle-length road rules) on top of the JSON data.
        return attachSeedLengthLimits(list)
    }

    fun parseClearanceJsonArray(arr: JSONArray): List<ClearanceBridgeHazard> {
        // Sized for every row, though skipped rows leave it shorter.
        val out = ArrayList<ClearanceBridgeHazard>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val lat = o.optDouble("lat", Double.NaN)
            val lon = o.optDouble("lon", Double.NaN)
            val clr = o.optDouble("clearance_m", Double.NaN)
            // optDouble yields the NaN default when a key is missing or not numeric, so such rows
            // are dropped here.
            if (!lat.isFinite() || !lon.isFinite() || !clr.isFinite()) continue
            // Clearances outside 1.5–10.0 m are dropped. For example, 0.4 or 12.0 is skipped.
            if (clr < 1.5 || clr > 10.0) continue
            // The fallback id uses the array index, for example "clr-7" for the eighth entry.
            val id = o.optString("id").ifBlank { "clr-$i" }
            // For clr 4.2 this gives "Low Clearance (4.2m)", which isGenericClearanceName treats
            // as a placeholder.
            val name = o.optString("name").ifBlank { "Low Clearance (${clr}m)" }
            val state = o.optString("state", "")
            // An absent, null, non-numeric, zero or negative length leaves the cap unset.
            val maxLength = if (o.has("max_length_m") && !o.isNull("max_length_m")) {
                val v = o.optDouble("max_length_m", Double.NaN)
                if (v.isFinite() && v > 0.0) v else null
            } else {
                null
            }
            // Rows without a source rank as OSM (priority 2) when merged.
            val source = o.optString("source", "OSM")
            out += ClearanceBridgeHazard(
                id = id,
                name = name,
                state = state,
                lat = lat,
                lon = lon,
                clearanceMeters = clr,
                maxLengthMeters = maxLength,
                source = source,
            )
        }
        return out
    }

    /** Visible-for-tests: inject bundled list without Android Context. */
    internal fun setCachedForTests(hazards: List<ClearanceBridgeHazard>?) {
        // Passing null clears the cache, so the next ensureLoaded reads the asset again.
        cachedBundled = hazards
    }
}
