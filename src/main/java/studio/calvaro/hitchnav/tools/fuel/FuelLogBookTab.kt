/*
 * Renders the fuel log book as one scrolling list: an action row that asks the caller to open the
 * fill-up prompt, then either an empty-state card or one card per saved entry showing its kind,
 * time, title, metrics, notes and a remove button. All state is hoisted. The list, whether the
 * prompt shows, and what happens on save or delete come in as parameters, and the tab only reports
 * user actions through callbacks. While dialogOpen is true the prompt is drawn over the list, and
 * its result is forwarded to onSaveFillUp with a null odometer. A private manual dialog keeps its
 * own text-field state and parses it into numbers before calling its save callback.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Locale

import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.LogBookEntryRecord
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * Fuel log book tab: a log fill-up action, the saved fill-ups and trip records,
 * and the fill-up prompt while [dialogOpen] is set.
 */
@Composable
fun FuelLogBookTab(
  entries: List<LogBookEntryRecord>,
  defaultFuelType: FuelType,
  dialogOpen: Boolean,
  prefillStationName: String? = null,
  onOpenDialog: () -> Unit,
  onDismissDialog: () -> Unit,
  onSaveFillUp: (
    fuelType: String,
    litres: Double,
    pricePerLitre: Double?,
    costCents: Double?,
    odometerKm: Double?,
    station: String?,
    notes: String?,
    fullTank: Boolean,
  ) -> Unit,
  onDeleteEntry: (String) -> Unit,
) {
  val colors = HitchNavTheme.colors
  val shapes = HitchNavTheme.shapes
  // Built once per composition rather than once per card, so the pattern and the default locale
  // are read only when the formatter is first remembered.
  val dateFormatter = remember {
    SimpleDateFormat("d MMM yyyy · h:mm a", Locale.getDefault())
  }

  // The action and empty-state items use fixed string keys, and entry cards use entry ids, so
  // those fixed keys must never collide with an entry id.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    item(key = "logbook_action") {
      // Tapping only calls onOpenDialog. The prompt appears once the caller sets dialogOpen to
      // true, so a caller that ignores the callback leaves this button without effect. The minimum
      // height keeps the tap target at least outbackMinTap.
      Box(
        Modifier
          .fillMaxWidth()
          .heightIn(min = outbackMinTap)
          .clip(shapes.control)
          .background(colors.brandOrange)
          .border(1.dp, colors.brandOrangeLip, shapes.control)
          .clickable(role = Role.Button) { onOpenDialog() }
          .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = "+ LOG FUEL FILL-UP",
          style = MaterialTheme.typography.labelLarge,
          fontWeight = FontWeight.Bold,
          color = colors.onBrandOrange,
        )
      }
    }

    // The empty-state card is shown only for an empty list, and the entry cards replace it
    // otherwise.
    if (entries.isEmpty()) {
      item(key = "logbook_empty") {
        HitchCard {
          Text(
            text = "YOUR LOG BOOK IS READY",
            style = MaterialTheme.typography.labelLarge,
            color = colors.sectionLabel,
          )
          Text(
            text = "Fuel fill-ups and completed Free-Drive trips appear here automatically — stored 100% offline on your phone.",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textSecondary,
          )
          Text(
            text = "Tip: Tap \"Log Fuel Fill-Up\" above, or say \"Log 60 litres of diesel\".",
            style = MaterialTheme.typography.labelMedium,
            color = colors.sectionLabel,
          )
        }
      }
    } else {
      // Cards are keyed by entry id, so ids must be unique within entries because Compose rejects
      // duplicate keys in a lazy list. Only the exact entryType "TRIP_RECORDING" counts as a trip.
      // Every other value, including unknown ones, is labelled and styled as a fuel fill-up.
      items(entries, key = { it.id }) { entry ->
        val isTrip = entry.entryType == "TRIP_RECORDING"
        HitchCard {
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The badge background, label text and text colour all switch together on isTrip, so a
            // new entry kind would need all three branches changed.
            Box(
              Modifier
                .clip(shapes.pill)
                .background(if (isTrip) colors.goodBg else colors.mutedWell)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
              // Turning off wrapping and limiting the badge to one line keeps the label from
              // breaking when the date beside it is long.
              Text(
                text = if (isTrip) "TRIP LOG" else "FUEL FILL-UP",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = if (isTrip) colors.goodText else colors.sectionLabel,
                softWrap = false,
                maxLines = 1,
              )
            }
            // timestampMs is read as epoch milliseconds and formatted in the device's default time
            // zone by the remembered formatter.
            Text(
              text = dateFormatter.format(java.util.Date(entry.timestampMs)),
              style = MaterialTheme.typography.labelSmall,
              color = colors.textSecondary,
            )
          }
          // The "tnum" feature asks for tabular figures, so digits line up across cards.
          Text(
            text = LogBookFormatter.titleFor(entry),
            style = TextStyle(
              color = colors.textPrimary,
              fontSize = MaterialTheme.typography.titleSmall.fontSize,
              fontWeight = FontWeight.SemiBold,
              fontFeatureSettings = "tnum",
            ),
          )
          // A blank metrics string means the entry has nothing to report, and the line is left out
          // rather than drawn empty.
          val metrics = LogBookFormatter.metricsFor(entry)
          if (metrics.isNotBlank()) {
            Text(
              text = metrics,
              style = TextStyle(
                color = colors.forestEucalyptus,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                fontWeight = FontWeight.Medium,
                fontFeatureSettings = "tnum",
              ),
            )
          }
          // Null and whitespace-only notes are both skipped, and any other notes are shown exactly
          // as stored, without trimming.
          if (!entry.notes.isNullOrBlank()) {
            Text(
              text = entry.notes,
              style = MaterialTheme.typography.bodySmall,
              color = colors.textSecondary,
            )
          }
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Removal is immediate. The id goes straight to onDeleteEntry with no confirmation
            // step here.
            TextButton(
              onClick = { onDeleteEntry(entry.id) },
            ) {
              Text(
                text = "Remove",
                style = MaterialTheme.typography.labelMedium,
                color = colors.badText,
              )
            }
          }
        }
      }
    }
  }

  // The prompt sits outside the LazyColumn so it overlays the list, and it stays up until the
  // caller clears dialogOpen.
  if (dialogOpen) {
    // A null prefillStationName becomes an empty string. The prompt hands back fullTank before
    // station and notes, so the lambda reorders the arguments to match onSaveFillUp, which takes
    // fullTank last.
    SmartBowserPromptDialog(
      defaultFuelType.shortLabel,
      prefillStationName ?: "",
      onDismiss = onDismissDialog,
      onConfirm = { fuelType, litres, pricePerLitre, costCents, fullTank, station, notes ->
        // The prompt has no odometer field.
        onSaveFillUp(fuelType, litres, pricePerLitre, costCents, null, station, notes, fullTank)
      },
    )
  }
}

/** Manual fill-up dialog; saves only when litres, cost or notes were entered. */
@Composable
private fun LogFillUpDialog(
  defaultFuelLabel: String,
  initialStationName: String = "",
  onDismiss: () -> Unit,
  onSave: (
    fuelType: String,
    litres: Double?,
    pricePerLitre: Double?,
    costCents: Double?,
    odometerKm: Double?,
    station: String?,
    notes: String?,
  ) -> Unit,
) {
  // Apart from fuel type and station, every field starts empty. This state lives only while the
  // dialog is composed, so reopening the dialog starts fresh. The fuel type's initial value is
  // taken once, so a later change to defaultFuelLabel does not replace what is shown.
  var fuelType by remember { mutableStateOf(defaultFuelLabel) }
  var litres by remember { mutableStateOf("") }
  var pricePerLitre by remember { mutableStateOf("") }
  var odometer by remember { mutableStateOf("") }
  // Because this state is keyed on initialStationName, a new prefill resets the station field
  // while the other fields keep what was typed.
  var station by remember(initialStationName) { mutableStateOf(initialStationName) }
  var notes by remember { mutableStateOf("") }

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        onClick = {
          val litresValue = litres.trim().toDoubleOrNull()
          val priceValue = pricePerLitre.trim().toDoubleOrNull()
          val odometerValue = odometer.trim().toDoubleOrNull()
          // Derived only when both litres and the entered amount are positive.
          val costCents =
            if (litresValue != null && litresValue > 0.0 && priceValue != null && priceValue > 0.0) {
              litresValue * priceValue * 100.0
            } else {
              // The value is null when either parsed value is missing, zero or negative.
              null
            }
          if (litresValue != null || priceValue != null || notes.isNotBlank()) {
            // Saving needs a parsed litres or price value, or non-blank notes. An odometer reading
            // alone does not count, and when nothing qualifies the tap does nothing. A blank fuel
            // type falls back to defaultFuelLabel, and a blank station or blank notes become null.
            onSave(
              fuelType.trim().ifBlank { defaultFuelLabel },
              litresValue,
              priceValue,
              costCents,
              odometerValue,
              station.trim().ifBlank { null },
              notes.trim().ifBlank { null },
            )
          }
        },
      ) {
        Text(text = "Save")
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) {
        Text(text = "Cancel")
      }
    },
    title = { Text(text = "Log Fuel Fill-Up") },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Keyboard types are only hints. Any text can still be typed, and the parsing on confirm
          // decides what is kept.
          OutlinedTextField(
            value = litres,
            onValueChange = { litres = it },
            label = { Text("Litres") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.weight(1f),
          )
          OutlinedTextField(
            value = pricePerLitre,
            onValueChange = { pricePerLitre = it },
            label = { Text("$/L") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.weight(1f),
          )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          OutlinedTextField(
            value = fuelType,
            onValueChange = { fuelType = it },
            label = { Text("Fuel type") },
            singleLine = true,
            modifier = Modifier.weight(1f),
          )
          // The odometer field shows a whole-number keyboard but is parsed as a Double, like the
          // other numeric fields.
          OutlinedTextField(
            value = odometer,
            onValueChange = { odometer = it },
            label = { Text("Odometer km") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.weight(1f),
          )
        }
        // Station text is kept as typed while editing and is trimmed only when saving.
        OutlinedTextField(
          value = station,
          onValueChange = { station = it },
          label = { Text("Station") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
        )
        // Notes are limited to a single line here, yet non-blank notes alone are enough to allow a
        // save.
        OutlinedTextField(
          value = notes,
          onValueChange = { notes = it },
          label = { Text("Notes") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
        )
      }
    },
  )
}
