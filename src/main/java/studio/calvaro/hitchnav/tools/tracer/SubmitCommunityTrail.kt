/*
 * Shares a spot's outgoing trail with the community trails service. The stored points are decoded
 * and optionally trimmed, and trails under four points are rejected. The payload is then
 * submitted, and on failure it is queued in the user database. Each outcome is reported through
 * the repository state message.
 */
package studio.calvaro.hitchnav.tools.tracer

import java.util.UUID
import kotlinx.coroutines.flow.update
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

internal suspend fun TracerRepository.submitCommunityTrail(
    spot: MarkedSpotRecord,
    trimPrivacyEnds: Boolean,
    name: String,
    trailType: CommunityTrailType,
    difficulty: CommunityTrailDifficulty,
    notes: String
) {
    val raw = TracerGeometry.deserializeTrail(spot.outgoingTrailJson)
    // Trimming runs before the length check, so a trail long enough untrimmed can still be
    // rejected once trimmed.
    val pts = if (trimPrivacyEnds) TrailSharePrep.trimPrivacyEnds(raw) else raw
    if (pts.size < 4) {
        _state.update {
            it.copy(
                message = "Trail is too short to share (needs at least 4 GPS points)."
            )
        }
        return
    }

    val payload = CommunityTrailsClient.buildSubmissionPayload(name, trailType, difficulty, notes, pts)
    val ok = CommunityTrailsClient.submitTrail(payload)
    if (ok) {
        _state.update {
            it.copy(
                message = "Thank you! \"$name\" sent for quick admin review before publishing."
            )
        }
        return
    }

    // Submission failed: queue the payload for a later upload and report the queue size.
    val queueId = "q-${UUID.randomUUID()}"
    val enqueued = runCatching {
        userDatabase.enqueuePendingTrailUpload(queueId, payload)
    }
    if (enqueued.isFailure) {
        _state.update {
            it.copy(
                message = "Couldn't send or save \"$name\" offline. Please try again."
            )
        }
        return
    }
    // If reading the queue fails, the reported pending count falls back to 1.
    val queued = runCatching { userDatabase.loadPendingTrailUploads().size }.getOrDefault(1)
    _state.update {
        it.copy(
            pendingUploadCount = queued,
            message = "Saved offline — Hitch will upload \"$name\" quietly when you're back in signal."
        )
    }
}
