/*
 * Reads the bundled capability registry into the two facts the app uses. load opens the asset
 * through the application context and passes its UTF-8 text to fromJson. Every failure on that
 * path ends in EMPTY rather than an exception, so callers always get a usable value.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import org.json.JSONObject

/**
 * The slice of `assets/hitch_capabilities.json` the app consults at runtime: the declared
 * universal concepts and the number of declared capabilities.
 */
data class CapabilityRegistry(
    val universalConcepts: Set<String>,
    val capabilityCount: Int,
) {
    companion object {
        const val ASSET_NAME = "hitch_capabilities.json"

        val EMPTY: CapabilityRegistry = CapabilityRegistry(emptySet(), 0)

        /**
         * Parses the registry JSON. Missing, malformed or empty concept input degrades to
         * [EMPTY].
         */
        fun fromJson(rawJson: String): CapabilityRegistry {
            // JSONObject throws on malformed text; runCatching turns that into null, so the method
            // returns EMPTY.
            val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return EMPTY
            val concepts = root.optJSONArray("universal_concepts") ?: return EMPTY
            val declared = LinkedHashSet<String>(concepts.length())
            for (index in 0 until concepts.length()) {
                // Entries are trimmed and blank ones dropped, and the set keeps one copy of each
                // concept in first-seen order.
                val concept = concepts.optString(index, "").trim()
                if (concept.isNotEmpty()) {
                    declared += concept
                }
            }
            val capabilities = root.optJSONArray("capabilities")
            val capabilityCount = capabilities?.length() ?: 0
            // The count is only kept when at least one concept survives. For example, five
            // capabilities with an empty concept list still give EMPTY, with a count of zero.
            if (declared.isEmpty()) {
                return EMPTY
            }
            return CapabilityRegistry(
                universalConcepts = declared,
                capabilityCount = capabilityCount,
            )
        }

        /**
         * Reads the bundled registry from assets. Never throws: an unreadable asset yields
         * [EMPTY].
         */
        fun load(context: Context): CapabilityRegistry = runCatching {
            context.applicationContext.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8)
                .use { fromJson(it.readText()) }
        }.getOrDefault(EMPTY)
    }
}
