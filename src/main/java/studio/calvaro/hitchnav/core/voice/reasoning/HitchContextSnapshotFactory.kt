/*
 * Builds a one-off HitchContextSnapshot by reading the current values of the app's location,
 * navigation, garage, preference and coverage state, plus several static stores. The GPS fix
 * drives most of it: without a finite latitude and longitude, the dusk, coverage and nearest-town
 * sections are null. Route context is built first because both the dusk-on-arrival figures and the
 * clearance search depend on it. Lookups that can throw (roadside cover, school zone, system
 * messages, road name) are wrapped in runCatching, so a failure leaves that field null or empty
 * instead of aborting the capture.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

import android.content.Context
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.guardian.DuskWarningMonitor
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import studio.calvaro.hitchnav.core.guardian.SchoolZoneSchedule
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.tools.community.SystemMessageStore
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.nav.AustralianClearanceRegistry
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute
import studio.calvaro.hitchnav.tools.roadside.RoadsideAssistanceStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object HitchContextSnapshotFactory {

    fun capture(
        context: Context,
        lastTurn: LastTurnContext = LastTurnContext(),
    ): HitchContextSnapshot {
        // If the application context is not HitchNavApp, no partial snapshot is built and EMPTY is
        // returned straight away.
        val app = context.applicationContext as? HitchNavApp ?: return HitchContextSnapshot.EMPTY
        val fix = app.locationRepository.telemetry.value.lastFix
        val nav = app.navigationCoordinator.state.value
        val garage = app.garageRepository.activeVehicle
        val rig = garage?.rigProfile
        val prefs = app.roadSafetyPreferences.settings.value
        val zone = ZoneId.systemDefault()
        val nowMs = System.currentTimeMillis()
        // NaN marks "no fix"; every later location-based section checks isFinite, so a missing fix
        // switches those sections off instead of computing from 0,0.
        val lat = fix?.latitude ?: Double.NaN
        val lon = fix?.longitude ?: Double.NaN
        val speedKmh = fix?.speedKmh ?: 0.0

        val routeCtx = if (nav.isNavigating) {
            val route = nav.route
            // The destination is the last route coordinate, so an empty coordinate list makes
            // routeCtx null even while isNavigating is true.
            val dest = route?.waypointsLastOrNull()
            if (dest != null) {
                // Negative remaining minutes are clamped so the ETA is never earlier than now; for
                // example, 90 minutes left gives nowMs + 5,400,000.
                val etaMs = nowMs + nav.remainingMinutes.coerceAtLeast(0) * 60_000L
                RouteContext(
                    destName = dest.second,
                    destinationLat = dest.first.first,
                    destinationLon = dest.first.second,
                    remainingKm = nav.remainingDistanceKm,
                    remainingMin = nav.remainingMinutes,
                    etaEpochMs = etaMs,
                    routeCoordinates = nav.route?.coordinates ?: emptyList(),
                )
            } else {
                null
            }
        } else {
            null
        }

        val duskCtx = if (lat.isFinite() && lon.isFinite()) {
            val today = LocalDate.now(zone)
            val duskToday = DuskWarningMonitor.calculateLocalSunset(lat, lon, today, zone)
            // This is negative once today's sunset has passed; toInt truncates toward zero, so
            // 30.7 minutes becomes 30.
            val minsToday = duskToday?.let {
                ((it.toInstant().toEpochMilli() - nowMs).toDouble() / 60_000).toInt()
            }
            // Sunset at the destination on the day of arrival
            val duskOnArrival = routeCtx?.let { r ->
                val arrivalDate = Instant.ofEpochMilli(r.etaEpochMs).atZone(zone).toLocalDate()
                DuskWarningMonitor.calculateLocalSunset(r.destinationLat, r.destinationLon, arrivalDate, zone)
            }
            // A positive value means arrival after sunset at the destination; an ETA of 18:40
            // against a sunset of 18:10 gives 30.
            val minsAfterArrival = if (routeCtx != null && duskOnArrival != null) {
                ((routeCtx.etaEpochMs - duskOnArrival.toInstant().toEpochMilli()) / 60_000.0).toInt()
            } else {
                null
            }
            DuskContext(
                minutesUntilLocalSunset = minsToday,
                sunsetEpochMs = duskToday?.toInstant()?.toEpochMilli(),
                destinationSunsetEpochMs = duskOnArrival?.toInstant()?.toEpochMilli(),
                destinationMinutesPastSunset = minsAfterArrival,
                isInsideDuskWindow = minsToday != null && minsToday in 0..60,
            )
        } else {
            null
        }

        // Coverage is only evaluated once MobileCoverageEngine reports its data loaded; before
        // that the field is null.
        val coverageCtx = if (lat.isFinite() && lon.isFinite() && MobileCoverageEngine.isLoaded()) {
            val carriers = app.coverageOverlayStore.state.value.selectedSimCarriers
                .ifEmpty { MobileCarrier.entries.toSet() }
            val hasExternalAntenna = app.coverageOverlayStore.state.value.hasExternalAntenna
            val eval = MobileCoverageEngine.evaluateLocation(
                lat = lat,
                lon = lon,
                carriers = carriers,
                hasExternalAntenna = hasExternalAntenna,
            )
            CoverageContext(
                summary = eval.summaryText,
                isBlackspot = eval.isTotalBlackSpot,
                isPatchy = MobileCoverageEngine.isPatchyAt(
                    lat = lat,
                    lon = lon,
                    carriers = carriers,
                    hasExternalAntenna = hasExternalAntenna,
                ),
            )
        } else {
            null
        }

        // Any exception while resolving cover yields a null roadside section rather than failing
        // the capture.
        val roadsideCtx = runCatching {
            val cover = RoadsideAssistanceStore.resolveEffectiveCover(context)
            RoadsideContext(
                providerName = cover.providerTitle,
                phoneNumber = cover.phoneNumber,
                membershipLabel = cover.membershipOrFleetIdLabel,
                membershipValue = cover.membershipOrFleetIdValue,
                isFleetLocked = cover.isFleetLocked,
            )
        }.getOrNull()

        val townResult = if (lat.isFinite() && lon.isFinite()) {
            val resolver = AuTownResolver.cachedOrEmpty
            // The closest town is picked by great-circle distance, and its distance is then
            // recomputed and converted to kilometres; an empty town list gives null.
            resolver.allTownsWithCoords()
                .minByOrNull { (_, coord) ->
                    GuardianDeadlineCalculator.haversineMeters(lat, lon, coord.lat, coord.lon)
                }
                ?.let { (name, coord) ->
                    name to (
                        GuardianDeadlineCalculator.haversineMeters(lat, lon, coord.lat, coord.lon) / 1000.0
                        )
                }
        } else {
            null
        }

        val clearances = buildClearances(
            route = nav.route?.coordinates ?: emptyList(),
            rig = rig,
        )

        val schoolZone = runCatching {
            SchoolZoneSchedule.evaluateActive(
                lat = lat.takeIf { it.isFinite() },
                lon = lon.takeIf { it.isFinite() },
            )
        }.getOrNull()
        // A limit is reported only for an active zone with a verified signed limit; otherwise it
        // is null.
        val schoolLimitKmh = schoolZone?.takeIf { it.isActive && it.hasVerifiedSignedLimit }?.limitKmh

        // A store failure gives an empty title list, so the snapshot always carries a list here.
        val activeMessageTitles = runCatching {
            SystemMessageStore.getActiveMessages(
                context = context,
                currentVersionCode = appVersionCode(context),
                nowMs = nowMs,
            ).map { it.title }
        }.getOrDefault(emptyList())

        return HitchContextSnapshot(
            lat = lat,
            lon = lon,
            accuracyMeters = fix?.accuracyMeters ?: Double.NaN,
            speedKmh = speedKmh,
            headingDeg = fix?.heading ?: Double.NaN,
            fixTimestampMs = fix?.timestamp ?: 0L,
            isNavigating = nav.isNavigating,
            route = routeCtx,
            rig = rig?.let {
                // The rig counts as towing unless either solo flag is set.
                RigContext(
                    heightMeters = it.totalRoofHeightMeters,
                    lengthMeters = it.totalRigLengthMeters,
                    widthMeters = it.combinedWidthMeters,
                    isTowing = !(it.isUnhitchedSolo || it.isDrivingToadSolo),
                    fuelGrade = it.activeFuelType.displayName,
                    fuelTankLitres = it.fuelTankCapacityLitres,
                    avoidUnsealed = prefs.avoidUnsealedRoads,
                    avoidTolls = prefs.avoidTollRoads,
                    avoidFerries = prefs.avoidFerries,
                )
            },
            dusk = duskCtx,
            coverage = coverageCtx,
            roadside = roadsideCtx,
            roadName = runCatching { app.speedLimitMatcher.currentRoadName() }.getOrNull(),
            postedSpeedLimitKmh = null,
            activeSchoolZoneKmh = schoolLimitKmh,
            nearestTownName = townResult?.first,
            nearestTownDistanceKm = townResult?.second,
            upcomingClearances = clearances,
            unreadNoticeTitles = activeMessageTitles,
            lastTurn = lastTurn,
        )
    }

    /** Registry hazards the rig cannot pass that lie near the route, nearest first, at most five. */
    private fun buildClearances(
        route: List<Pair<Double, Double>>,
        rig: RigProfile?,
    ): List<UpcomingConstraint> {
        // When there is no route (for example, when not navigating), no clearance hazards are
        // reported.
        if (route.isEmpty()) return emptyList()
        // Without a rig, height and length are 0.0: the heightM > 0 guard turns off height checks,
        // and a zero length never exceeds a hazard limit.
        val heightM = rig?.totalRoofHeightMeters ?: 0.0
        val lengthM = rig?.totalRigLengthMeters ?: 0.0
        val constraints = mutableListOf<UpcomingConstraint>()
        for (hazard in AustralianClearanceRegistry.HAZARDS) {
            // 0.15 m margin above the rig's roof height
            val heightConflict = heightM > 0 && (heightM + 0.15) > hazard.clearanceMeters
            // Hazards with no maximum length can never cause a length conflict.
            val lengthConflict = hazard.maxLengthMeters?.let { lengthM > it } == true
            if (!heightConflict && !lengthConflict) continue
            // The distance is measured to the nearest route coordinate only, taking the smallest
            // haversine distance over all points.
            val minDist = route.minOf { (rLat, rLon) ->
                GuardianDeadlineCalculator.haversineMeters(rLat, rLon, hazard.lat, hazard.lon)
            }
            // Only conflicting hazards within CLEARANCE_LOOKAHEAD_METERS of the route are kept.
            if (minDist <= CLEARANCE_LOOKAHEAD_METERS) {
                constraints.add(
                    UpcomingConstraint(
                        kind = "clearance",
                        title = hazard.name,
                        distanceKm = minDist / 1000.0,
                    ),
                )
            }
        }
        // Results are sorted ascending by distance and capped at five, so the closest conflicts
        // survive.
        return constraints.sortedBy { it.distanceKm }.take(5)
    }

    /**
     * If the package lookup fails, version code 1 is passed to the message store.
     */
    private fun appVersionCode(context: Context): Int {
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }.getOrDefault(1)
    }

    /**
     * Returns the last coordinate paired with a non-blank name, falling back to "destination"; an
     * empty route gives null.
     */
    private fun CalculatedRoute.waypointsLastOrNull(): Pair<Pair<Double, Double>, String>? {
        if (coordinates.isEmpty()) return null
        val last = coordinates.last()
        return last to (destinationName.ifBlank { "destination" })
    }

    /**
     * This is 80 km, expressed in metres to match haversineMeters.
     */
    private const val CLEARANCE_LOOKAHEAD_METERS = 80_000.0
}
