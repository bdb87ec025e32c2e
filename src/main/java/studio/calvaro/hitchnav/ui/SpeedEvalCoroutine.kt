/*
 * Turns a single GPS fix into an ImmediateSpeedEval by querying nearby speed zones once and
 * sharing those candidates between the limit matcher and the school-zone detector. A verified
 * school-zone limit may lower the posted limit, and that baseline is what the overspeed check
 * compares against. The road name is read from the matcher after evaluate has run on this fix.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.guardian.BundledSpeedZoneSource
import studio.calvaro.hitchnav.core.guardian.RoadSafetySettings
import studio.calvaro.hitchnav.core.guardian.SchoolZoneLookaheadDetector
import studio.calvaro.hitchnav.core.guardian.SpeedLimitZoneMatcher
import studio.calvaro.hitchnav.core.guardian.SpeedZoneCandidates
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.core.location.GpsFrame

/**
 * Compute the immediate-speed state (limit / chime / road name /
 * current school zone) for the most recent fix.
 *
 * The chime is gated on the overspeed-chime setting and on either
 * active navigation or free-drive recording.
 */
internal suspend fun immediateSpeedEval(
    source: BundledSpeedZoneSource,
    fix: GpsFrame,
    matcher: SpeedLimitZoneMatcher,
    settings: RoadSafetySettings,
    isNavigatingNow: Boolean,
    freeDriveState: State<FreeDriveRecordingState>,
): ImmediateSpeedEval {
    val candidates: SpeedZoneCandidates =
        source.queryNearby(fix.latitude, fix.longitude)
    // A NaN heading becomes null, so the matcher and the school-zone detector get null instead of
    // NaN when the fix carries no heading.
    val matcherHeading = fix.heading.takeIf { !it.isNaN() }
    val (postedLimit, matcherChime) = matcher.evaluate(
        fix.latitude,
        fix.longitude,
        matcherHeading,
        fix.speedKmh,
        candidates,
    )
    // Current school-zone state at the fix.
    val activeZone = SchoolZoneLookaheadDetector.findCurrentActiveSchoolZone(
        fix.latitude, fix.longitude, matcherHeading, candidates,
    )
    // A verified signed school-zone limit below the posted limit (or with
    // no posted limit at all) becomes the in-force limit.
    val baseline = if (
        activeZone != null && activeZone.hasVerifiedSignedLimit &&
        (postedLimit == null || activeZone.limitKmh < postedLimit)
    ) activeZone.limitKmh else postedLimit
    // Gate chime on the user's overspeed-chime setting AND on
    // navigation or free-drive recording state.
    val chimeFreeDrive = settings.overspeedChimeEnabled && (
        isNavigatingNow ||
            freeDriveState.value.isRecording
    )
    // If the matcher already chimed, checkOverspeedChime is never called for this fix. Otherwise
    // speed is checked against the baseline: for example, with a posted 60 and a verified school
    // limit of 40, the check uses 40.
    val chimeFired = matcherChime || matcher.checkOverspeedChime(
        fix.speedKmh,
        baseline,
        chimeFreeDrive,
    )
    return ImmediateSpeedEval(
        limit = baseline,
        chime = chimeFired,
        road = matcher.currentRoadName(),
        currentSchoolZone = activeZone,
    )
}
