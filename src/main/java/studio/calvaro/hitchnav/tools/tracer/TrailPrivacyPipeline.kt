/*
 * Prepares a recorded trail for anonymous sharing: the first and last stretch are cut off (when
 * asked) so the trail does not lead to where the traveller camps or lives, and the rest becomes
 * the community-trail submission. A trail with fewer than four points left is not shared.
 */
package studio.calvaro.hitchnav.tools.tracer

object TrailPrivacyPipeline {
    private const val MIN_SHARE_POINTS = 4

    fun prepare(
        name: String,
        trailType: CommunityTrailType,
        difficulty: CommunityTrailDifficulty,
        notes: String,
        socialSpotId: String,
        travelMode: TracerTravelMode,
        rawTrail: List<TracerPoint>,
        trimPrivacyEnds: Boolean,
    ): String? {
        val points = if (trimPrivacyEnds) TrailSharePrep.trimPrivacyEnds(rawTrail) else rawTrail
        if (points.size < MIN_SHARE_POINTS) return null
        return CommunityTrailsClient.buildSubmissionPayload(name, trailType, difficulty, notes, points)
    }
}
