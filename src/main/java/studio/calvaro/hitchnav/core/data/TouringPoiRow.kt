/*
 * Holds one touring point-of-interest record and converts it into two display models for the map.
 * toPortalExplorePoi resolves the portal layer from the stored id and falls back to the caller's
 * layer. toMapPoiItem builds a label, a subtitle and a detail list from whichever optional text
 * fields are non-blank.
 */
package studio.calvaro.hitchnav.core.data

import studio.calvaro.hitchnav.tools.map.PortalExploreLayer
import studio.calvaro.hitchnav.tools.map.PortalExplorePoi

data class TouringPoiRow(
    val id: String,
    val category: String,
    val portalLayer: String,
    val subcat: String,
    val name: String,
    val brand: String,
    val town: String,
    val state: String,
    val lat: Double,
    val lon: Double,
    val phone: String,
    val hours: String,
    val address: String,
    val postcode: String,
    val website: String,
    val notes: String,
    val isFreePubStay: Boolean?,
    val wheelchair: Boolean?,
    val confidence: Double,
) {

    /**
     * When fromId returns null, fallbackLayer supplies the layer, and a blank subcat also takes
     * that layer's label.
     */
    fun toPortalExplorePoi(fallbackLayer: PortalExploreLayer): PortalExplorePoi =
        PortalExplorePoi(
            id = id,
            layer = PortalExploreLayer.fromId(portalLayer) ?: fallbackLayer,
            name = name,
            latitude = lat,
            longitude = lon,
            subcat = subcat.ifBlank { (PortalExploreLayer.fromId(portalLayer) ?: fallbackLayer).label },
            town = town,
            state = state,
            address = address,
            phone = phone,
            openingHours = hours,
            website = website,
            notes = notes,
            isFreePubStay = isFreePubStay,
        )

    fun toMapPoiItem(distanceKm: Double? = null): MapPoiItem {
        val label = TouringPoiDatabase.displayLabelForCategory(category)
        // The detail list keeps a fixed order that starts with the category label; the brand is
        // left out when it matches the name, ignoring case.
        val secondaryParts = buildList {
            add(label)
            if (brand.isNotBlank() && !brand.equals(name, ignoreCase = true)) add(brand)
            if (phone.isNotBlank()) add(phone)
            if (address.isNotBlank()) add(address)
            if (isFreePubStay == true) add("Free pub stay")
            if (wheelchair == true) add("Wheelchair access")
            if (hours.isNotBlank()) add(hours)
        }
        // The subtitle joins the label, then the address or else the town, then the phone with
        // bullets, as "Label • address • phone"; distinct drops any repeated part.
        val subtitle = buildList {
            add(label)
            if (address.isNotBlank()) add(address)
            else if (town.isNotBlank()) add(town)
            if (phone.isNotBlank()) add(phone)
        }.distinct().joinToString(" • ")
        // PUB_STAY rows go on the camps layer and all other categories on supplies; typeId falls
        // back to the lowercased category when portalLayer is blank.
        return MapPoiItem(
            id = id,
            layer = if (category == "PUB_STAY") MapLayerKind.CAMPS else MapLayerKind.SUPPLIES,
            title = name,
            subtitle = subtitle.ifBlank { label },
            tags = secondaryParts,
            town = town,
            state = state,
            latitude = lat,
            longitude = lon,
            subtype = portalLayer.ifBlank { category.lowercase() },
            distanceKm = distanceKm,
        )
    }
}
