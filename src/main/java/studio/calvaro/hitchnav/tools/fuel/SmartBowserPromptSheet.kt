/*
 * The smart bowser prompt: logs a fill-up from what the pump shows. The driver types the total
 * cost and, when the station has no known price (offline), the bowser price; the litres are worked
 * out from the total and the price after the chosen discount (the saved rules' saving, none, 4 or
 * 6 cents, or a custom amount). SAVE FILL hands back the fuel label, litres, net cents per litre,
 * total dollars, whether the tank was filled, the servo or town and the notes.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Logs a fill-up from the total the pump shows: the net price is the bowser price minus the chosen
 * discount, and the litres follow as the total in dollars divided by the net price in dollars. All
 * fields live in remembered state, and every value below is recomputed on each recomposition, so
 * the preview line and the SAVE FILL button follow each keystroke. The SAVED chip offers the
 * savingsCents passed in and is shown only when it is above zero. onConfirm is called only when
 * the litres, the net price and the total can all be worked out, and nothing is saved if the
 * dialog is dismissed.
 */
@Composable
fun SmartBowserPromptDialog(
    fuelLabel: String,
    stationName: String,
    rawPriceCents: Double? = null,
    savingsCents: Double = 0.0,
    hasStation: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (
        fuelType: String,
        litres: Double,
        pricePerLitre: Double,
        costCents: Double,
        fullTank: Boolean,
        station: String,
        notes: String,
    ) -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Prefilled with the known price to one decimal, e.g. 189.94 becomes "189.9"; with no key, a
    // later change to rawPriceCents does not refill the field.
    var bowserPrice by remember { mutableStateOf(rawPriceCents?.let { String.format(Locale.US, "%.1f", it) }.orEmpty()) }
    var totalCost by remember { mutableStateOf("") }
    // Keyed on stationName, so a new name passed in resets whatever was typed here.
    var station by remember(stationName) { mutableStateOf(stationName) }
    var notes by remember { mutableStateOf("") }
    var customDiscount by remember { mutableStateOf("") }
    var fullTank by remember { mutableStateOf(true) }
    // Starts on the saved-discount chip only when there is a saving, otherwise on no discount.
    var chip by remember { mutableStateOf(if (savingsCents > 0.0) DiscountChipChoice.SAVED else DiscountChipChoice.ZERO) }

    // Every choice is in cents per litre; a custom entry that does not parse counts as no
    // discount.
    val discount = when (chip) {
        DiscountChipChoice.SAVED -> savingsCents
        DiscountChipChoice.ZERO -> 0.0
        DiscountChipChoice.FOUR -> 4.0
        DiscountChipChoice.SIX -> 6.0
        DiscountChipChoice.CUSTOM -> customDiscount.trim().toDoubleOrNull() ?: 0.0
    }
    // Null unless the price parses and is still above zero after the discount: a 5¢ entry with the
    // 6¢ chip gives null, so no litres are worked out.
    val netPrice = bowserPrice.trim().toDoubleOrNull()?.minus(discount)?.takeIf { it > 0.0 }
    val total = totalCost.trim().toDoubleOrNull()?.takeIf { it > 0.0 }
    // Worked example: a 189.9¢ bowser price with the 4¢ chip gives 185.9¢, and an $80 total gives
    // 80 / 1.859, about 43.0 L.
    val litres = if (netPrice != null && total != null) total / (netPrice / 100.0) else null

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (hasStation) "Log $fuelLabel at $stationName" else "Log $fuelLabel fill-up") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = bowserPrice,
                    onValueChange = { bowserPrice = it },
                    label = { Text(if (rawPriceCents != null) "Bowser price ¢/L (optional)" else "Bowser price ¢/L (required offline)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The SAVED chip is left out when there is no saving, matching the default
                    // choice above.
                    DiscountChipChoice.entries
                        .filter { it != DiscountChipChoice.SAVED || savingsCents > 0.0 }
                        .forEach { choice ->
                            val label = when (choice) {
                                DiscountChipChoice.SAVED -> String.format(Locale.US, "−%.1f¢ saved", savingsCents)
                                DiscountChipChoice.ZERO -> "0¢"
                                DiscountChipChoice.FOUR -> "4¢"
                                DiscountChipChoice.SIX -> "6¢"
                                DiscountChipChoice.CUSTOM -> "Custom"
                            }
                            AntennaChipButton(label, choice == chip, { chip = choice })
                        }
                }
                // The custom amount is kept while other chips are selected and counts again once
                // CUSTOM is picked.
                if (chip == DiscountChipChoice.CUSTOM) {
                    OutlinedTextField(
                        value = customDiscount,
                        onValueChange = { customDiscount = it },
                        label = { Text("Custom discount (¢/L)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                OutlinedTextField(
                    value = totalCost,
                    onValueChange = { totalCost = it },
                    label = { Text("Total cost (\$)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shows the litres and the net price once both can be worked out, and otherwise a
                // hint.
                Text(
                    text = litres?.let { String.format(Locale.US, "%.1f L at %.1f¢/L", it, netPrice) }
                        ?: "Enter the total and the bowser price to work out the litres.",
                    color = colors.textSecondary,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Starts ticked; the value is handed to onConfirm with the rest.
                    Checkbox(checked = fullTank, onCheckedChange = { fullTank = it })
                    Text("Filled to the top", color = colors.textPrimary)
                }
                OutlinedTextField(
                    value = station,
                    onValueChange = { station = it },
                    label = { Text("Servo / Town (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Notes (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = litres != null,
                onClick = {
                    if (litres != null && netPrice != null && total != null) {
                        // Repeats the null checks the enabled flag already makes, so the values
                        // can be passed as non-null; the total passed is the dollar amount typed,
                        // and the station and notes are trimmed and may be empty.
                        onConfirm(fuelLabel, litres, netPrice, total, fullTank, station.trim(), notes.trim())
                    }
                },
            ) {
                Text(text = "SAVE FILL", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
