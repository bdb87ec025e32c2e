/*
 * Renders the tower directory for antenna aiming. The public screen composable runs one-time setup
 * on entry: it notifies the host and, when no fix was passed in, requests foreground location
 * permission. It also reports a denied location with an empty, unselected result, then hands every phase to one lazy
 * list. The list stacks a header with back and start-aiming actions, an optional field-steering
 * card and simulation banner, a location button with a range slider, the ranked tower cards and an
 * empty-state card. Data arrives through AntennaDirectorUiState and user actions leave only
 * through callbacks. Tapping a card decides whether head-up aiming opens and which posture gets
 * logged.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

import kotlin.math.roundToInt
import studio.calvaro.hitchnav.BuildConfig
import studio.calvaro.hitchnav.R
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * Antenna director screen: a ranked list of nearby TV transmitters.
 */
@Composable
fun AntennaDirectorScreen(
  state: AntennaDirectorUiState,
  location: UserLocation?,
  fieldSteering: FieldSteeringState? = null,
  onOpen: () -> Unit = {},
  onPermissionDenied: () -> Unit = {},
  onBack: () -> Unit,
  onUseMyLocation: () -> Unit,
  onRequestPermissionAndLocate: ActivityResultLauncher<Array<String>>,
  onLocationFound: (UserLocation) -> Unit,
  onRange: (Double) -> Unit,
  onSelect: (Int) -> Unit,
  onOpenFieldSteering: () -> Unit = {},
  onHeadUp: (Boolean) -> Unit = {},
  modifier: Modifier = Modifier,
) {
  // Read here because LocalContext is only readable during composition, not inside the suspend
  // lambda of the effect below that needs it for the permission check.
  val context = LocalContext.current
  // Keyed on Unit, so it runs once when the screen enters composition; later changes to location
  // or state do not rerun onOpen or the permission request.
  LaunchedEffect(Unit) {
    onOpen()
    // When a fix was already supplied, or permission is already granted, nothing here starts
    // locating; that is left to the list's rememberCurrentLocation fallback or the use-my-location
    // button.
    if (location == null) {
      if (!hasForegroundLocationPermission(context)) {
        onRequestPermissionAndLocate.launch(FOREGROUND_PERMISSIONS)
      }
    }
  }

  // Notify when location was denied, the list is empty and nothing is selected.
  LaunchedEffect(state.phase, state.selectedTranmitterId) {
    // Keyed on phase and selection, so onPermissionDenied fires on each change that lands in Empty
    // with nothing selected while location is denied, for example Ranked to Empty. It does not fire
    // on unrelated recompositions.
    if (state.phase == AntennaDirectorPhase.Empty && state.selectedTranmitterId == null &&
      state.locationDenied
    ) {
      onPermissionDenied()
    }
  }

  Column(
    modifier = modifier.fillMaxSize(),
  ) {
    // Both phases render the same list, which picks between ranked cards and empty-state copy from
    // rankedList and selectedTranmitterId rather than from phase.
    when (state.phase) {
      AntennaDirectorPhase.Ranked, AntennaDirectorPhase.Empty -> TowerDirectoryList(
        state = state,
        location = location,
        fieldSteering = fieldSteering,
        onBack = onBack,
        onUseMyLocation = onUseMyLocation,
        onRange = onRange,
        onSelect = onSelect,
        onOpenFieldSteering = onOpenFieldSteering,
        onHeadUp = onHeadUp,
        onLocationFound = onLocationFound,
      )
    }
  }
}

@Composable
private fun TowerDirectoryList(
  state: AntennaDirectorUiState,
  location: UserLocation?,
  fieldSteering: FieldSteeringState?,
  onBack: () -> Unit,
  onUseMyLocation: () -> Unit,
  onRange: (Double) -> Unit,
  onSelect: (Int) -> Unit,
  onOpenFieldSteering: () -> Unit,
  onHeadUp: (Boolean) -> Unit,
  onLocationFound: (UserLocation) -> Unit,
) {
  val colors = HitchNavTheme.colors
  val context = LocalContext.current
  // The fallback is called only while the caller passes null, so it enters and leaves composition
  // as location toggles. The result feeds the bearing lock on selection, while the no-fix hint
  // below still tests the original location parameter.
  val rememberedLocation = location ?: rememberCurrentLocation(onLocationFound)
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(colors.canvas),
  ) {
    // Every section carries a fixed key, so items keep their identity and scroll position when
    // optional sections appear or disappear.
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(bottom = 24.dp),
      verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
      item(key = "header") {
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(colors.canvasSoft)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
          Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The outbackMinTap height keeps the touch target large, and clickable comes before
            // padding so the padded area is tappable too.
            Surface(
              shape = HitchNavTheme.shapes.pill,
              color = Color.Transparent,
              modifier = Modifier
                .height(outbackMinTap)
                .clickable(onClick = onBack)
                .padding(horizontal = 4.dp),
              contentColor = colors.textSecondary,
            ) { Text(stringResource(R.string.common_back), style = HitchNavTheme.typography.label) }
            // The weighted spacer takes all free width, pushing the start-aiming pill to the far
            // edge.
            Spacer(Modifier.weight(1f))
            Surface(
              shape = HitchNavTheme.shapes.pill,
              color = colors.signal,
              contentColor = colors.onBrand,
              modifier = Modifier
                .height(outbackMinTap)
                .clickable(onClick = onOpenFieldSteering),
            ) {
              Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
              ) {
                // The description is null because the adjacent text already labels the action for
                // accessibility.
                Icon(
                  HitchNavIcons.ArrowRight,
                  contentDescription = null,
                  modifier = Modifier.size(20.dp),
                  tint = colors.onBrand,
                )
                Text(
                  text = stringResource(R.string.antenna_start_aiming),
                  style = HitchNavTheme.typography.actionLabel,
                  maxLines = 1,
                )
              }
            }
          }
          Spacer(Modifier.height(10.dp))
          Text(text = stringResource(R.string.antenna_director_title), style = HitchNavTheme.typography.screenTitle)
          Text(
            text = stringResource(R.string.tower_directory_subtitle),
            style = HitchNavTheme.typography.caption,
            color = colors.textSecondary,
          )
          // BuildConfig.DEBUG is a compile-time constant, so release builds never show the tour
          // subtitle whatever TelemetryHooks reports.
          if (BuildConfig.DEBUG && TelemetryHooks.isTourActive) {
            Spacer(Modifier.height(6.dp))
            Text(
              text = stringResource(R.string.antenna_tour_screen_subtitle),
              style = HitchNavTheme.typography.caption,
              color = colors.textSecondary,
            )
          }
        }
      }

      // The item is always emitted, even with no steering state; it then renders nothing and takes
      // no height, but keeps its key slot.
      item(key = "field-steering") {
        if (fieldSteering != null) {
          Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { FieldSteeringCard(fieldSteering) }
        }
      }

      item(key = "simulation-banner") {
        // The comparison with true treats a null fieldSteering the same as a non-simulated one.
        if (fieldSteering?.isSimulation == true) {
          Surface(
            color = colors.warningSun,
            contentColor = colors.warningInk,
            shape = HitchNavTheme.shapes.pill,
            modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = 16.dp, vertical = 4.dp),
          ) {
            Row(
              modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Icon(
                HitchNavIcons.Warning,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
              )
              Text(
                text = stringResource(R.string.antenna_simulation_banner),
                style = HitchNavTheme.typography.caption,
                modifier = Modifier.padding(start = 6.dp),
              )
            }
          }
        }
      }

      item(key = "search-range") {
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
          FilledTonalButton(onClick = onUseMyLocation, modifier = Modifier.fillMaxWidth().height(outbackMinTap)) {
            Text(stringResource(R.string.tower_directory_use_my_location))
          }
          Spacer(Modifier.height(8.dp))
          Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // toInt truncates the range for the label, so 37.9 km is shown as 37.
            Text(
              text = stringResource(R.string.transmitter_filter_range, state.searchRangeKm.toInt()),
              style = HitchNavTheme.typography.label,
              modifier = Modifier.width(84.dp),
            )
            // The slider shows only state.searchRangeKm, so a drag moves the thumb only once the
            // host writes the new value back. Each change sends a Double between 5 and 250.
            Slider(
              value = state.searchRangeKm.toFloat(),
              onValueChange = { onRange(it.toDouble()) },
              valueRange = 5f..250f,
              modifier = Modifier.weight(1f),
            )
          }
        }
      }

      // No location fix and nothing ranked: show the no-fix hint.
      if (location == null && state.rankedList.isEmpty() && state.searchRangeKm <= 0.0) {
        // The hint appears only when all three conditions hold together: no supplied location, an
        // empty ranked list and a search range of zero or less.
        item(key = "no-fix") {
          Text(
            text = stringResource(R.string.tower_directory_no_fix),
            style = HitchNavTheme.typography.bodyBold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
          )
        }
      }

      // LazyColumn requires unique keys, so two ranked entries sharing a towerId throw at
      // composition.
      items(state.rankedList, key = { it.tower.towerId }) { item ->
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
          // Head-up opens only for a primary tower whose hint is exactly that string, and only
          // with both activity-recognition and camera permission. Otherwise a successful bearing
          // capture selects the phone-vertical posture, which is logged but not passed on.
          // onSelect always runs before onHeadUp, and onHeadUp is called even when its flag is
          // false.
          TowerListCard(
            item = item,
            selected = item.tower.towerId == state.selectedTranmitterId,
            onSelect = {
              val openEndorsedHeadUp = item.tower.isPrimary &&
                item.signalHint == "Primary coordinated tower" &&
                SensorPermissions.hasActivityRecognition(context) &&
                SensorPermissions.hasCamera(context)
              val lockBearing = SelectedBearingLock.capture(
                location = rememberedLocation,
                trueBearingDeg = item.trueBearingDeg?.toFloat(),
              )
              val preferredPosture = if (!openEndorsedHeadUp && lockBearing != null) {
                HeadUpAiming.Posture.PHONE_VERTICAL
              } else {
                null
              }
              onSelect(item.tower.towerId)
              if (preferredPosture != null) {
                // The event is sent only when a posture was chosen, which means head-up stayed
                // closed and SelectedBearingLock.capture returned a value.
                Analytics.event(TvAnalyticsEvent.TV_LOCK_SELECTED_BEARING_ENTERED_POSTURE, mapOf(
                  TvAnalyticsProp.PREFERRED_POSTURE to preferredPosture.name,
                ))
              }
              onHeadUp(openEndorsedHeadUp)
            },
          )
        }
      }

      // The condition matches the onPermissionDenied effect except that it ignores phase, so a
      // non-empty selection alone hides the card.
      if (state.rankedList.isEmpty() && state.selectedTranmitterId == null) {
        item(key = "empty") {
          // Pick the empty-state copy: hard failure, location denied, or no towers in range.
          val (title, message) = if (state.hardFailure) {
            // The checks are ordered: a hard failure wins over a denied location, and the
            // no-towers copy appears only when neither flag is set.
            R.string.tower_directory_hard_failure_title to R.string.tower_directory_hard_failure_body
          } else if (state.locationDenied) {
            R.string.tower_directory_no_location_title to R.string.tower_directory_no_location_message
          } else {
            R.string.tower_directory_no_towers_title to R.string.tower_directory_no_towers_message
          }
          AsyncEmptyCard(title, message)
        }
      }
    }
  }
}

/**
 * Compact row for the ranked tower directory: `name (state)`, a region / signal-hint subtitle,
 * right-side distance + cardinal + magnetic/true bearing, and the polarity/band row below.
 */
@Composable
private fun TowerListCard(
  item: RankedTvTransmitter,
  selected: Boolean,
  onSelect: () -> Unit,
) {
  val colors = HitchNavTheme.colors
  // clip precedes background so the fill follows the card shape. The selected state swaps the
  // fill, thickens the border from 1 to 2 dp and changes its colour.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = outbackMinTap)
      .clip(HitchNavTheme.shapes.card)
      .background(if (selected) colors.goodBg else colors.mutedWell)
      .border(
        width = if (selected) 2.dp else 1.dp,
        color = if (selected) colors.priceEmerald else colors.borderSubtle,
        shape = HitchNavTheme.shapes.card,
      )
      .clickable(role = Role.Button, onClick = onSelect)
      .padding(14.dp),
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // Row 1: name (left) — distance / cardinal + bearing (right).
      Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
      ) {
        Column(modifier = Modifier.weight(1f)) {
          Text(
            text = "${item.tower.name} (${item.tower.state})",
            style = MaterialTheme.typography.titleMedium,
            color = colors.textPrimary,
            fontWeight = FontWeight.Medium,
          )
          Text(
            text = "${item.tower.region} · ${item.signalHint}",
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary,
          )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
          // Locale.US keeps ASCII digits whatever the device locale, and %.0f rounds to whole
          // kilometres, so 12.6 shows as "13 km". The tnum feature gives fixed-width digits,
          // keeping numbers aligned from card to card.
          Text(
            text = String.format(Locale.US, "%.0f km · %s", item.distanceKm, item.cardinal),
            style = TextStyle(
              color = colors.textPrimary,
              fontWeight = FontWeight.Medium,
              fontFeatureSettings = "tnum",
            ),
          )
          // Each bearing is rounded to the nearest whole degree independently, so 87.4 true is
          // shown as 87.
          Text(
            text = "${item.magneticBearingDeg.roundToInt()}° Mag " +
              "(${item.trueBearingDeg.roundToInt()}° True)",
            style = TextStyle(
              color = colors.textSecondary,
              fontSize = MaterialTheme.typography.labelMedium.fontSize,
              fontFeatureSettings = "tnum",
            ),
          )
        }
      }

      PolarityAndBandRow(item.tower)
    }
  }
}

@Composable
private fun PolarityAndBandRow(
  transmitter: TvTransmitter,
) {
  val colors = HitchNavTheme.colors
  // Only these three exact uppercase values pass through unchanged. Any other value, including
  // lowercase or null, becomes empty and hides the band chip below.
  val band = when (transmitter.bandClassification) {
    "UHF" -> "UHF"
    "FM" -> "FM"
    "VHF" -> "VHF"
    else -> ""
  }
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    modifier = Modifier.fillMaxWidth(),
  ) {
    // The polarization text is the same fixed string for every tower; only the band chip depends
    // on the transmitter.
    Text(
      text = stringResource(R.string.tower_detail_polarization_manual),
      style = MaterialTheme.typography.labelSmall,
      color = colors.textSecondary,
    )
    if (band.isNotEmpty()) {
      Surface(
        color = colors.signalSoft,
        contentColor = colors.textPrimary,
        shape = HitchNavTheme.shapes.pill,
      ) {
        Text(
          text = band,
          style = MaterialTheme.typography.labelSmall,
          modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
      }
    }
  }
}
