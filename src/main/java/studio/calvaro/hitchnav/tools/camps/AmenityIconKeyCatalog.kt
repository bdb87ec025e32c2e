/*
 * Builds one fixed, ordered list of legend entries, each pairing a drawable resource with a label
 * and a group name. Entries are added in three runs, so all items of a group sit next to each
 * other. The list order is amenities first, then stay rules and parking, then mobile networks.
 */
package studio.calvaro.hitchnav.tools.camps

import studio.calvaro.hitchnav.R

object AmenityIconKeyCatalog {
    /**
     * Built once when the object is first used; buildList returns a read-only List, so every
     * caller shares the same entries.
     */
    val ALL_ITEMS: List<AmenityLegendItem> = buildList {
        // Adds one entry per RvAmenity, in the order of its entries, so a new enum constant gets a
        // legend row here with no other change.
        addAll(
            RvAmenity.entries.map { amenity ->
                AmenityLegendItem(
                    iconRes = amenity.drawableRes(),
                    label = amenity.displayLabel,
                    group = "Camp & Stop Amenities"
                )
            }
        )

        // The group text is repeated literally on each entry, so a spelling difference would give
        // a separate group value.
        addAll(
            listOf(
                AmenityLegendItem(
                    iconRes = R.drawable.amenity_max_stay,
                    label = "Max Stay Limit",
                    group = "Stay Rules & Parking"
                ),
                AmenityLegendItem(
                    iconRes = R.drawable.amenity_no_overnight,
                    label = "No Overnight Stay",
                    group = "Stay Rules & Parking"
                ),
                AmenityLegendItem(
                    iconRes = R.drawable.parking_drive_through,
                    label = "Drive-Through Bay",
                    group = "Stay Rules & Parking"
                ),
                AmenityLegendItem(
                    iconRes = R.drawable.parking_reverse_in,
                    label = "Reverse-In Bay",
                    group = "Stay Rules & Parking"
                ),
                AmenityLegendItem(
                    iconRes = R.drawable.find_on_map,
                    label = "Show on Map",
                    group = "Stay Rules & Parking"
                )
            )
        )

        // Added last, so network entries always come after the stay rules.
        addAll(
            listOf(
                AmenityLegendItem(
                    iconRes = R.drawable.mn_telstra_full,
                    label = "Telstra Full Network",
                    group = "Mobile Networks"
                ),
                AmenityLegendItem(
                    iconRes = R.drawable.mn_telstra_wholesale,
                    label = "Telstra Wholesale",
                    group = "Mobile Networks"
                ),
                AmenityLegendItem(
                    iconRes = R.drawable.mn_optus,
                    label = "Optus Network",
                    group = "Mobile Networks"
                ),
                AmenityLegendItem(
                    iconRes = R.drawable.mn_vodafone_tpg,
                    label = "Vodafone / TPG",
                    group = "Mobile Networks"
                )
            )
        )
    }
}
