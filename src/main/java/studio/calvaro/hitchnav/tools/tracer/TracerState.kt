/*
 * Holds one immutable snapshot of everything the tracer tracks: saved and active spots, the chosen
 * travel mode and its guidance style, recording and backtracking flags, trail point lists,
 * distances and bearings, compass and voice state, footpath and nearby-trail data, and arrival and
 * displayed position. Every field has a default, so a no-argument construction gives the idle
 * starting state. As a data class, it changes only through copy(), which replaces the named fields
 * and keeps the rest.
 */
package studio.calvaro.hitchnav.tools.tracer

import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

/**
 * The defaults agree with each other: bearings of 0.0 pair with cardinal labels of N, step
 * counters start at zero beside empty trails, and recording and backtracking both start false.
 * Nullable values such as headingDeg, the arrow angles and the displayed coordinates keep a
 * missing reading apart from a real reading of 0.0. Equality compares every field, list contents
 * included, so two snapshots are equal only when all their trails and spots match.
 */
data class TracerState(
    val savedSpots: List<MarkedSpotRecord> = emptyList(),
    val activeSpot: MarkedSpotRecord? = null,
    val selectedTravelMode: TracerTravelMode = TracerTravelMode.WALK,
    val walkGuidanceMode: WalkGuidanceMode = WalkGuidanceMode.BREADCRUMBS,
    val driveBacktrackMode: DriveBacktrackMode = DriveBacktrackMode.TRAIL_MAP_VOICE,
    val boatBacktrackMode: BoatBacktrackMode = BoatBacktrackMode.WAKE_TRAIL,
    val isRecordingTrail: Boolean = false,
    val isBacktracking: Boolean = false,
    val trailPoints: List<TracerPoint> = emptyList(),
    val returnTrail: List<TracerPoint> = emptyList(),
    val remainingTrail: List<TracerPoint> = emptyList(),
    val currentStepIndex: Int = 0,
    val totalSteps: Int = 0,
    val activeTargetPoint: TracerPoint? = null,
    val distanceToTargetMeters: Double = 0.0,
    val distanceToSpotMeters: Double = 0.0,
    val trailRemainingMeters: Double = 0.0,
    val bearingToTargetDeg: Double = 0.0,
    val bearingToSpotDeg: Double = 0.0,
    val relativeArrowDeg: Double? = null,
    val directArrowDeg: Double? = null,
    val cardinalDir: String = "N",
    val directCardinalDir: String = "N",
    val guidanceText: String = "Ready to mark a spot",
    val nextTurnPreview: String? = null,
    val voiceTurnBanner: String? = null,
    val offTrailDriftMeters: Double = 0.0,
    val headingDeg: Double? = null,
    val compassLowAccuracy: Boolean = false,
    val followedMappedRoads: Boolean = false,
    val directSafetyCheck: DirectSafetyCheckResult = DirectSafetyCheckResult(),
    val voiceGuidanceEnabled: Boolean = true,
    val footpathAvailable: Boolean = false,
    val footpathTrail: List<TracerPoint> = emptyList(),
    val footpathSteps: List<FootpathStep> = emptyList(),
    val footpathInstruction: String? = null,
    val footpathVoiceEnabled: Boolean = false,
    val showSharePromptSpot: MarkedSpotRecord? = null,
    val nearbyTrails: List<CommunityTrailSummary> = emptyList(),
    val nearbyTrailsLoading: Boolean = false,
    val pendingShareCount: Int = 0,
    val arrivedAtSpot: Boolean = false,
    val displayedLat: Double? = null,
    val displayedLon: Double? = null,
    val lastBanner: String? = null,
)
