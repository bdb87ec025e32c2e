/*
 * Holds a fixed, read-only seed list of Australian road points where vehicle height, and sometimes
 * length, is restricted. Each entry carries a state code and decimal-degree coordinates, and
 * entries are grouped by state. Every entry is a plain ClearanceBridgeHazard value, nothing is
 * computed here, and no entry changes after it is created.
 */
package studio.calvaro.hitchnav.tools.nav

/**
 * As a Kotlin object, the list is built once on first access and the same instance is shared by
 * every caller.
 */
object AustralianClearanceRegistry {
    /**
     * Arguments are positional: id, name, state, latitude, longitude, clearance in meters, then an
     * optional length limit. Entries with six arguments leave maxLengthMeters null and source at
     * its default. For example, Galston Gorge has 3.2 m clearance and a 7.5 m length cap.
     */
    val HAZARDS: List<ClearanceBridgeHazard> = listOf(
        // VIC
        ClearanceBridgeHazard("clearance-vic-montague-st", "Montague St Rail Bridge (South Melbourne)", "VIC", -37.8291, 144.9482, 3.0),
        ClearanceBridgeHazard("clearance-vic-napier-st", "Napier St Rail Overpass (Footscray)", "VIC", -37.8049, 144.9022, 4.0),
        ClearanceBridgeHazard("clearance-vic-racecourse-rd", "Racecourse Rd Rail Bridge (Flemington)", "VIC", -37.7892, 144.9315, 3.7),
        ClearanceBridgeHazard("clearance-vic-flinders-viaduct", "Flinders St Viaduct (Melbourne)", "VIC", -37.8188, 144.9620, 3.8),
        ClearanceBridgeHazard("clearance-vic-macaulay-rd", "Macaulay Rd Rail Bridge (Kensington)", "VIC", -37.7942, 144.9351, 3.4),
        ClearanceBridgeHazard("clearance-vic-south-rd-moorabbin", "South Rd Rail Bridge (Moorabbin)", "VIC", -37.9345, 145.0392, 4.0),

        // NSW
        ClearanceBridgeHazard("clearance-nsw-galston-gorge", "Galston Gorge Timber Truss Bridges", "NSW", -33.6639, 151.0772, 3.2, 7.5),
        ClearanceBridgeHazard("clearance-nsw-sydney-harbour-tunnel", "Sydney Harbour Tunnel", "NSW", -33.8548, 151.2130, 4.4),
        ClearanceBridgeHazard("clearance-nsw-lane-cove-tunnel", "Lane Cove Tunnel", "NSW", -33.8091, 151.1485, 4.4),
        ClearanceBridgeHazard("clearance-nsw-macquarie-pass", "Macquarie Pass Hairpins", "NSW", -34.5665, 150.6540, 4.3, 12.5),

        // QLD
        ClearanceBridgeHazard("clearance-qld-clem7", "Clem7 Tunnel (Brisbane)", "QLD", -27.4694, 153.0372, 4.3),
        ClearanceBridgeHazard("clearance-qld-airportlink", "AirportLinkM7 Tunnel (Brisbane)", "QLD", -27.4160, 153.0462, 4.6),
        ClearanceBridgeHazard("clearance-qld-kuranda-range", "Kuranda Range Tight Hairpins", "QLD", -16.8270, 145.6455, 4.2, 12.5),

        // SA
        ClearanceBridgeHazard("clearance-sa-heyser-tunnels", "Heysen Tunnels (South Eastern Fwy)", "SA", -34.9780, 138.6860, 4.6),

        // WA
        ClearanceBridgeHazard("clearance-wa-bayswater", "Bayswater Station Bridge Approach", "WA", -31.9188, 115.9136, 3.8),

        // TAS
        ClearanceBridgeHazard("clearance-tas-elephant-pass", "Elephant Pass Tight Bends", "TAS", -41.6531, 148.2414, 4.2, 12.0)
    )
}
