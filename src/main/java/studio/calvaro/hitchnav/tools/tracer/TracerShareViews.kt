/*
 * Compose cards for offering to share a recorded spot's trail anonymously, filling in the share
 * form, and browsing nearby community trails. The prompt card and the trails list keep no state:
 * they show what the caller passes in and report taps through callbacks. The form card keeps its
 * own field state per spot and rebuilds a preview from the spot's stored trail JSON. It hands the
 * entered values and the trim flag to onSubmit, not a trimmed trail. None of these cards upload,
 * queue or load anything themselves; the caller does that.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Two-button prompt with no state of its own. Whether the form or nothing comes next is decided by
 * the caller in onOpenShare and onDismiss.
 */
@Composable
fun ShareTrailPromptCard(
  spot: MarkedSpotRecord,
  onOpenShare: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = HitchNavTheme.colors
  HitchCard {
    Text(
      text = "GOOD TRACK! HELP OTHER TRAVELLERS?",
      color = colors.sectionLabel,
      style = MaterialTheme.typography.labelSmall,
    )
    Text(
      text = "Share \"${spot.label}\" anonymously to the free HitchNav trail library? Your timestamps and start/end driveway points stay private.",
      color = colors.textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      TracerActionButton(
        text = "SHARE TRAIL",
        onClick = onOpenShare,
        containerColor = colors.brandOrange,
        contentColor = colors.onBrandOrange,
        modifier = Modifier.weight(1.2f),
        heightDp = 48,
      )
      TracerActionButton(
        text = "NOT NOW",
        onClick = onDismiss,
        containerColor = colors.mutedWell,
        contentColor = colors.textPrimary,
        modifier = Modifier.weight(0.8f),
        heightDp = 48,
      )
    }
  }
}

@Composable
fun ShareTrailFormCard(
  spot: MarkedSpotRecord,
  onCancel: () -> Unit,
  onSubmit: (
    trailName: String,
    trailType: CommunityTrailType,
    difficulty: CommunityTrailDifficulty,
    notes: String,
    trimPrivacyEnds: Boolean,
  ) -> Unit,
) {
  val colors = HitchNavTheme.colors
  // The spot's travel-mode code is first mapped to a TracerTravelMode and then to a trail type,
  // which becomes the starting chip selection.
  val initialType = remember(spot.travelMode) {
    CommunityTrailType.fromTravelMode(TracerTravelMode.fromCode(spot.travelMode))
  }
  // All form fields are keyed on spot.id, so passing a different spot resets every field. The same
  // spot keeps the user's edits across recompositions, even if its travelMode changes.
  var trailType by remember(spot.id) { mutableStateOf(initialType) }
  var trailName by remember(spot.id) { mutableStateOf(spot.label) }
  var difficulty by remember(spot.id) { mutableStateOf(CommunityTrailDifficulty.MODERATE) }
  var notes by remember(spot.id) { mutableStateOf("") }
  var trimEnds by remember(spot.id) { mutableStateOf(true) }
  // Parsing is keyed on the JSON string, so typing in the text fields does not re-parse the trail.
  val trail = remember(spot.outgoingTrailJson) {
    TracerGeometry.deserializeTrail(spot.outgoingTrailJson)
  }
  // The preview chain runs trail, then shared (trimmed or not), then stats. Flipping the switch
  // recomputes both, so the summary line always describes the geometry that the current toggle
  // would produce.
  val shared = remember(trail, trimEnds) {
    if (trimEnds) TrailSharePrep.trimPrivacyEnds(trail) else trail
  }
  val stats = remember(shared) { TrailSharePrep.computeTrailStats(shared) }

  HitchCard {
    Text(
      text = "SHARE ANONYMOUS TRAIL",
      color = colors.sectionLabel,
      style = MaterialTheme.typography.labelSmall,
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      // One equal-width chip per trail type. Selecting a chip only changes local state until SEND
      // TRAIL is pressed.
      CommunityTrailType.entries.forEach { type ->
        TracerModeChip(
          label = type.label,
          selected = trailType == type,
          onClick = { trailType = type },
          modifier = Modifier.weight(1f),
        )
      }
    }
    TextField(
      value = trailName,
      onValueChange = { trailName = it.take(90) },
      label = { Text("Trail name") },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
    )
    // The check uses the trimmed name, so "  ab  " counts as 2 characters and shows the warning.
    // The same rule of at least 3 trimmed characters gates the send button below; change both
    // together.
    if (trailName.trim().length < 3) {
      Text(
        text = "Enter at least 3 characters for the trail name",
        color = colors.warnText,
        style = MaterialTheme.typography.labelMedium,
      )
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      CommunityTrailDifficulty.entries.forEach { level ->
        TracerModeChip(
          label = level.label,
          selected = difficulty == level,
          onClick = { difficulty = level },
          modifier = Modifier.weight(1f),
        )
      }
    }
    TextField(
      value = notes,
      onValueChange = { notes = it.take(280) },
      label = { Text("Notes (optional)") },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
    )
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
      modifier = Modifier.fillMaxWidth(),
    ) {
      Column(
        modifier = Modifier.weight(1f).padding(end = 8.dp),
      ) {
        Text(
          text = "Trim first & last 30 m",
          color = colors.textPrimary,
          style = MaterialTheme.typography.titleSmall,
          fontWeight = FontWeight.Medium,
        )
        Text(
          text = "Hides private camps or driveways",
          color = colors.textSecondary,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      // The switch drives the preview through shared and stats, and its value is also passed as
      // trimPrivacyEnds on submit.
      Switch(
        checked = trimEnds,
        onCheckedChange = { trimEnds = it },
      )
    }
    // Gains under 2 m are left out of the summary. For example, 1.9 gives "", while 12.4 gives " ·
    // +12 m climb" after roundToInt.
    val elevationLabel = if (stats.elevationGainMeters >= 2.0) {
      " · +${stats.elevationGainMeters.roundToInt()} m climb"
    } else {
      ""
    }
    // The "tnum" font feature asks for tabular digits, so the numbers keep a steady width as the
    // preview changes.
    Text(
      text = "${TracerGeometry.formatDistance(stats.distanceMeters)}$elevationLabel · ${stats.pointCount} pts · 100% anonymous",
      color = colors.forestEucalyptus,
      style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
      fontWeight = FontWeight.Medium,
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      TracerActionButton(
        text = "CANCEL",
        onClick = onCancel,
        containerColor = colors.mutedWell,
        contentColor = colors.textPrimary,
        modifier = Modifier.weight(0.8f),
        heightDp = 50,
      )
      TracerActionButton(
        text = "SEND TRAIL",
        onClick = {
          onSubmit(
            trailName.trim(),
            trailType,
            difficulty,
            notes,
            trimEnds,
          )
        },
        containerColor = colors.brandOrange,
        contentColor = colors.onBrandOrange,
        enabled = trailName.trim().length >= 3,
        modifier = Modifier.weight(1.2f),
        heightDp = 50,
      )
    }
  }
}

/**
 * Display-only list. Trails, loading and the selected filter all belong to the caller, and the
 * card does not filter trails by selectedFilter itself; it only reports chip taps through
 * onSelectFilter.
 */
@Composable
fun NearbyTrailsCard(
  trails: List<CommunityTrailSummary>,
  loading: Boolean,
  pendingShareCount: Int,
  selectedFilter: CommunityTrailType?,
  onSelectFilter: (CommunityTrailType?) -> Unit,
  onRefresh: () -> Unit,
  onFollowTrail: (CommunityTrailSummary) -> Unit,
) {
  val colors = HitchNavTheme.colors
  val shapes = HitchNavTheme.shapes
  HitchCard {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
      modifier = Modifier.fillMaxWidth(),
    ) {
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = "NEARBY COMMUNITY TRAILS",
          color = colors.sectionLabel,
          style = MaterialTheme.typography.labelSmall,
        )
        // The offline-queue notice appears only for a positive count; zero or negative hides it.
        if (pendingShareCount > 0) {
          Text(
            text = "$pendingShareCount trail(s) queued offline — will upload in signal",
            color = colors.warnText,
            style = MaterialTheme.typography.labelMedium,
          )
        }
      }
      // Refresh chip built from a clickable Box with the Button role. While loading, only its
      // label changes.
      Box(
        modifier = Modifier
          .clip(shapes.pill)
          .background(colors.mutedWell)
          .border(1.dp, colors.borderSubtle, shapes.pill)
          .clickable(role = Role.Button, onClick = onRefresh)
          .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = if (loading) "Loading…" else "Refresh",
          color = colors.textPrimary,
          style = MaterialTheme.typography.labelLarge,
          fontWeight = FontWeight.Medium,
        )
      }
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      // A null filter stands for "All", so this chip is selected exactly when no type is chosen.
      TracerModeChip(
        label = "All",
        selected = selectedFilter == null,
        onClick = { onSelectFilter(null) },
        modifier = Modifier.weight(0.7f),
      )
      // The when covers every enum entry with short labels instead of type.label. Adding a
      // CommunityTrailType entry stops this from compiling until a branch is added.
      CommunityTrailType.entries.forEach { type ->
        TracerModeChip(
          label = when (type) {
            CommunityTrailType.WALK -> "Walk"
            CommunityTrailType.DRIVE_4WD -> "4WD"
            CommunityTrailType.BOAT -> "Boat"
          },
          selected = selectedFilter == type,
          onClick = { onSelectFilter(type) },
          modifier = Modifier.weight(1f),
        )
      }
    }
    // With no trails, the message depends on loading, telling a pending fetch apart from an idle
    // empty list.
    if (trails.isEmpty()) {
      Text(
        text = if (loading) {
          "Checking approved trails nearby…"
        } else {
          "Tap Refresh when online to browse approved Walking, 4WD, and Boat trails nearby."
        },
        color = colors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
      )
    } else {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // At most the first 10 trails are rendered, in the order the caller supplies.
        trails.take(10).forEach { trail ->
          val distanceLabel = trail.distanceFromUserKm?.let { " · $it km away" }.orEmpty()
          // Uses the same 2 m threshold as the form preview, but without the word "climb".
          val elevationLabel = if (trail.elevationGainMeters >= 2.0) {
            " · +${trail.elevationGainMeters.roundToInt()} m"
          } else {
            ""
          }
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .clip(shapes.control)
              .background(colors.mutedWell)
              .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.SpaceBetween,
              modifier = Modifier.fillMaxWidth(),
            ) {
              Column(
                modifier = Modifier.weight(1f),
              ) {
                Text(
                  text = trail.name,
                  color = colors.textPrimary,
                  style = MaterialTheme.typography.titleSmall,
                  fontWeight = FontWeight.Medium,
                )
                Text(
                  text = "${trail.trailType.label} · ${trail.difficulty.label} · " +
                    "${TracerGeometry.formatDistance(trail.distanceMeters)}$elevationLabel$distanceLabel",
                  color = colors.textSecondary,
                  style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                )
                // Notes made only of whitespace are treated as absent and take no row.
                if (trail.notes.isNotBlank()) {
                  Text(
                    text = trail.notes,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                  )
                }
              }
              // The whole summary is passed back, so the caller can follow the trail without
              // another lookup by id.
              TracerActionButton(
                text = "FOLLOW TRAIL",
                onClick = { onFollowTrail(trail) },
                containerColor = colors.forestEucalyptus,
                contentColor = colors.onChrome,
                heightDp = 48,
              )
            }
          }
        }
      }
    }
  }
}
