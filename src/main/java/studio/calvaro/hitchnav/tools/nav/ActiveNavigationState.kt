/*
 * Holds one immutable snapshot of navigation state: route calculation, choosing among candidate
 * alternatives, live guidance progress, the position snapped onto the route, and the
 * direct-bearing compass mode. The derived properties never store data of their own; each one
 * reads the route or the candidate list by index on every access. They use getOrNull, so an index
 * outside the list gives null rather than an exception. As a data class it supports copy for
 * building an updated snapshot from the current one.
 */
package studio.calvaro.hitchnav.tools.nav

import studio.calvaro.hitchnav.tools.trip.RouteCoverageBriefing

/**
 * @param isCalculating        Route-Berechnung läuft
 * @param isPreviewingRoutes   Karte zeigt Kandidaten-Alternativen zur Auswahl
 * @param candidateRoutes      Preview: alle berechneten Alternativ-Routen
 * @param selectedRouteIndex   Index der aktuell ausgewählten Route in [candidateRoutes]
 * @param route                Aktives (ausgewähltes) Navigations-Ziel
 * @param activeStepIndex      Index des aktuellen Abbiegeschritts
 * @param distanceToNextTurnMeters Abstand zum nächsten Abbiegepunkt
 * @param remainingDistanceKm  Verbleibende Restdistanz
 * @param remainingMinutes     Verbleibende Zeit
 * @param isOffRoute           Fahrer hat die Strecke verlassen
 * @param statusBanner         Hinweis-Banner
 */
data class ActiveNavigationState(
    val isNavigating: Boolean = false,
    val isCalculating: Boolean = false,
    val isPreviewingRoutes: Boolean = false,
    val candidateRoutes: List<CalculatedRoute> = emptyList(),
    val selectedRouteIndex: Int = 0,
    val route: CalculatedRoute? = null,
    val activeStepIndex: Int = 0,
    val distanceToNextTurnMeters: Double = 0.0,
    val remainingDistanceKm: Double = 0.0,
    val remainingMinutes: Int = 0,
    // Tempolimit der Route in km/h; null = unbekannt.
    val routeSpeedLimitKmh: Int? = null,
    val isOffRoute: Boolean = false,
    val statusBanner: String? = null,
    // Briefing-Text der Route und Abdeckungs-Zusammenfassung.
    val briefingText: String? = null,
    val routeCoverage: RouteCoverageBriefing? = null,
    // Bezeichnung des aktiven Streckenabschnitts.
    val activeLegLabel: String? = null,
    // Auf die Route projizierte Position, Fahrtrichtung des Routen-Segments, Index des
    // aktuellen Routen-Segments und Geometrie-Modus.
    val snappedLatitude: Double? = null,
    val snappedLongitude: Double? = null,
    val snappedBearingDeg: Double? = null,
    val activeSegmentIndex: Int = 0,
    val geometryMode: RouteGeometryMode = RouteGeometryMode.ROAD,
    // Direct-Bearing-Modus: Kompasspfeil-Ziel statt Routing.
    val directBearingDeg: Double? = null,
    val directCompassLabel: String? = null,
    // Vermeidungs-Optionen der Routenberechnung.
    val avoidUnsealed: Boolean = true,
    val avoidTolls: Boolean = false,
    val avoidFerries: Boolean = false,
) {
    /**
     * True if either the geometry mode or the active route marks direct bearing; a null route
     * counts as false because the comparison with true rejects null.
     */
    val isDirectBearingMode: Boolean
        get() = geometryMode == RouteGeometryMode.DIRECT_BEARING || route?.isDirectBearing == true

    // Aus der Route abgeleitete Abbiegeschritte.
    val currentStep: TurnStep? get() = route?.steps?.getOrNull(activeStepIndex)
    /**
     * On the last step, e.g. activeStepIndex 4 with five steps, getOrNull(5) gives null. Likewise,
     * selectedPreviewRoute falls back to route whenever selectedRouteIndex lies outside
     * candidateRoutes, such as index 0 with the default empty list.
     */
    val nextStep:    TurnStep? get() = route?.steps?.getOrNull(activeStepIndex + 1)

    // Preview: die aktuell ausgewählte Route, sonst die aktive Route
    val selectedPreviewRoute: CalculatedRoute? get() = candidateRoutes.getOrNull(selectedRouteIndex) ?: route
}
