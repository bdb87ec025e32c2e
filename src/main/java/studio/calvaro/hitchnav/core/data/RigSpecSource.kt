/*
 * Tags where dimension values came from and parses stored names back to a constant.
 */
package studio.calvaro.hitchnav.core.data

/** Where body dimensions came from for active rig spec fields. */
enum class RigSpecSource {
    CATALOG,
    GEMINI_ESTIMATE,
    MANUAL_MEASURED;

    companion object {
        /**
         * Matches trimmed text ignoring case, and null or unknown text yields CATALOG.
         */
        fun fromName(raw: String?): RigSpecSource =
            entries.find { it.name.equals(raw?.trim(), ignoreCase = true) } ?: CATALOG
    }
}
