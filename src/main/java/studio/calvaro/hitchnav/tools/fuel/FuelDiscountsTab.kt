/*
 * Renders the fuel discounts screen: a scrolling list of saved discount rules, then the preset
 * templates, with an add form drawn over the list once a template is picked. The caller owns the
 * rules and learns of every change through onAddRule, onToggleRule and onDeleteRule, so this code
 * never edits the list itself. FuelDiscountsTab keeps the chosen template and the three raw text
 * inputs as local state. Tapping a template's ADD chip resets them, and SAVE RULE reads them back.
 * AddDiscountModal only shows those values and reports edits upward, and ActionChip is the shared
 * tappable button used by every card and the form.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.data.DiscountPresetTemplate
import studio.calvaro.hitchnav.core.data.DiscountPresetTemplates
import studio.calvaro.hitchnav.core.data.DiscountRule
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * Shows rules in the order the caller passes them, so any sorting or filtering has to happen
 * before this is called.
 */
@Composable
fun FuelDiscountsTab(
    rules: List<DiscountRule>,
    onAddRule: (DiscountRule) -> Unit,
    onToggleRule: (String, Boolean) -> Unit,
    onDeleteRule: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // A non-null selectedTemplate is the only thing that shows the add form, and setting it back
    // to null hides it. These values are held with remember, so they last only while this
    // composable stays in composition.
    var selectedTemplate by remember { mutableStateOf<DiscountPresetTemplate?>(null) }
    var labelValue by remember { mutableStateOf("") }
    var amountValue by remember { mutableStateOf("") }
    // Read only when the selected template is the Fuel Lock preset; for any other template its
    // text is ignored on save.
    var partnerCentsValue by remember { mutableStateOf("") }

    // The list and the add form share this Box, and the form is emitted after the LazyColumn, so
    // it is drawn on top of the list.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas),
        contentAlignment = Alignment.TopStart
    ) {
        // Saved rules and presets live in one LazyColumn, so their item keys must be unique across
        // both sections, as Compose lazy lists require. A rule id equal to a template id would
        // clash.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text(
                    text = "ACTIVE DISCOUNTS & DOCKETS",
                    color = colors.sectionLabel,
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // With no rules, a single placeholder card stands in for the list; the template
            // section below is still shown.
            if (rules.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shapes.card)
                            .background(colors.surfaceCard)
                            .border(1.dp, colors.borderSubtle, shapes.card)
                            .padding(16.dp)
                    ) {
                        Text(
                            text = "No fuel dockets or cards saved yet. Add yours to see real bowser prices.",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                // The toggle sends the negation of the current flag, so an enabled rule sends (id,
                // false). The chip only changes once the caller passes back an updated rules list.
                items(rules, key = { it.id }) { rule ->
                    SavedDiscountCard(
                        rule = rule,
                        onToggle = { onToggleRule(rule.id, !rule.isEnabled) },
                        onDelete = { onDeleteRule(rule.id) }
                    )
                }
            }

            item {
                Text(
                    text = "ADD FROM TEMPLATE",
                    modifier = Modifier.padding(top = 8.dp),
                    color = colors.sectionLabel,
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // Every preset is always listed, even ones already saved as rules, so the same
            // template can be added more than once.
            items(DiscountPresetTemplates.ALL_PRESETS, key = { it.templateId }) { preset ->
                PresetTemplateCard(
                    preset = preset,
                    onSelect = {
                        // Open the modal for this preset with empty inputs.
                        selectedTemplate = preset
                        amountValue = ""
                        labelValue = ""
                        partnerCentsValue = ""
                    }
                )
            }
        }

        // The partner cents field is offered only when the selected template equals the Fuel Lock
        // preset; every other template gets just the label and amount fields.
        selectedTemplate?.let { template ->
            val supportsPartnerCents = template == DiscountPresetTemplates.SEVEN_ELEVEN_FUEL_LOCK
            // On save, the amount must parse after trimming to a number above zero. Otherwise
            // nothing happens and the form stays open with its text. For example, " 4 " gives 4.0
            // and continues, while "0", "-2" or "abc" stop there.
            AddDiscountModal(
                preset = template,
                labelValue = labelValue,
                onLabelChange = { labelValue = it },
                amountValue = amountValue,
                onAmountChange = { amountValue = it },
                supportsPartnerCents = supportsPartnerCents,
                partnerCentsValue = partnerCentsValue,
                onPartnerCentsChange = { partnerCentsValue = it },
                onCancel = { selectedTemplate = null },
                onSave = {
                    val amount = amountValue.trim().toDoubleOrNull()
                    if (amount != null && amount > 0) {
                        // A label that is empty or only whitespace falls back to the template's
                        // name.
                        val label = labelValue.ifBlank { template.name }
                        val primaryRule = template.toDiscountRule(label, amount)
                        // The primary rule is always reported before any partner rule, so a caller
                        // that appends stores the Fuel Lock first.
                        onAddRule(primaryRule)
                        if (supportsPartnerCents) {
                            val partnerCents = partnerCentsValue.trim().toDoubleOrNull()
                            // A missing, unparsable or non-positive partner value is skipped
                            // silently while the primary rule stays saved. Amount 8 with an empty
                            // partner field adds one rule, and amount 8 with partner 4 adds two.
                            // The partner rule takes the partner template's name, not the user's
                            // label.
                            if (partnerCents != null && partnerCents > 0) {
                                // The partner cents offer is saved as its own rule next to the Fuel Lock.
                                val partnerTemplate = DiscountPresetTemplates.SEVEN_ELEVEN_PARTNER_CENTS
                                onAddRule(partnerTemplate.toDiscountRule(partnerTemplate.name, partnerCents))
                            }
                        }
                        // The form closes only after a successful save. The typed text stays in
                        // state until the next ADD tap clears it.
                        selectedTemplate = null
                    }
                }
            )
        }
    }
}

/**
 * Enabled rules get a thicker emerald border and a green ON chip, and disabled ones a 1 dp subtle
 * border and a muted OFF chip, so the state shows in two places.
 */
@Composable
private fun SavedDiscountCard(
    rule: DiscountRule,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.surfaceCard)
            .border(
                if (rule.isEnabled) 1.5.dp else 1.dp,
                if (rule.isEnabled) colors.priceEmerald else colors.borderSubtle,
                shapes.card
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take the width the chip leaves, so long labels wrap
            // instead of pushing the chip off the card.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = rule.label,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                // Joins three rule properties with bullets on one line, in a fixed order: chip
                // label, value, then brand scope.
                Text(
                    text = "${rule.shortChipLabel} • ${rule.displayValue} • ${rule.brandScopeSummary}",
                    color = colors.sectionLabel,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            ActionChip(
                label = if (rule.isEnabled) "ON" else "OFF",
                bgColor = if (rule.isEnabled) colors.goodBg else colors.mutedWell,
                borderColor = if (rule.isEnabled) colors.priceEmerald else colors.borderSubtle,
                textColor = if (rule.isEnabled) colors.goodText else colors.textSecondary,
                onClick = onToggle
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Stackable rules read "Stackable • " followed by the fuel scope summary; other rules
            // show the fuel scope summary alone.
            val stackTail = if (rule.canStackWithOtherDiscounts) "Stackable" else ""
            Text(
                text = "${if (stackTail.isEmpty()) rule.fuelScopeSummary else "$stackTail • ${rule.fuelScopeSummary}"}",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
            // Deleting calls onDelete at once, with no confirmation step in this card.
            ActionChip(
                label = "DELETE",
                bgColor = colors.badBg,
                borderColor = colors.alertRed,
                textColor = colors.badText,
                onClick = onDelete
            )
        }
    }
}

/**
 * The weighted text column fills the free width, so the ADD chip keeps its natural size at the
 * right edge.
 */
@Composable
private fun PresetTemplateCard(
    preset: DiscountPresetTemplate,
    onSelect: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.surfaceCard)
            .border(1.dp, colors.borderSubtle, shapes.card)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = preset.name,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = preset.description,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(modifier = Modifier.width(10.dp))

        ActionChip(
            label = "ADD",
            bgColor = colors.brandOrange,
            borderColor = colors.brandOrangeLip,
            textColor = colors.onBrandOrange,
            onClick = onSelect
        )
    }
}

/**
 * Holds no state of its own: every field value comes in as a parameter, and every edit, cancel or
 * save is handed back to FuelDiscountsTab.
 */
@Composable
private fun AddDiscountModal(
    preset: DiscountPresetTemplate,
    labelValue: String,
    onLabelChange: (String) -> Unit,
    amountValue: String,
    onAmountChange: (String) -> Unit,
    supportsPartnerCents: Boolean,
    partnerCentsValue: String,
    onPartnerCentsChange: (String) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // Picks the amount field's label from the preset's mechanism string. "PRICE_CAP" asks for a
    // cents-per-litre cap and "PERCENTAGE" for a percent. Any other value, including an unexpected
    // one, falls through to the cents-per-litre discount wording.
    val amountLabel = when (preset.defaultDiscountMechanism) {
        "PRICE_CAP" -> "Price cap (cents/L, e.g. 175.9)"
        "PERCENTAGE" -> "Discount percent (e.g. 5)"
        else -> "Discount (cents/L, e.g. 4)"
    }

    // One colour set shared by all the text fields, so they look the same focused and unfocused.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.textPrimary,
        unfocusedTextColor = colors.textPrimary,
        focusedBorderColor = colors.brandOrange,
        unfocusedBorderColor = colors.borderSubtle,
        focusedLabelColor = colors.sectionLabel,
        unfocusedLabelColor = colors.textSecondary
    )

    // Fills the whole tab and centres the form card within 16 dp of padding, covering the list
    // beneath it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB30F1A13))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.card)
                .background(colors.surfaceCard)
                .border(1.5.dp, colors.brandOrange, shapes.card)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = preset.name,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = preset.promptHint,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )

            OutlinedTextField(
                value = labelValue,
                onValueChange = onLabelChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Label") },
                singleLine = true,
                shape = shapes.control,
                colors = fieldColors
            )

            // The decimal keyboard type only chooses which keyboard appears; any text can still be
            // entered, and parsing happens in onSave.
            OutlinedTextField(
                value = amountValue,
                onValueChange = onAmountChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(amountLabel) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = shapes.control,
                colors = fieldColors
            )

            if (supportsPartnerCents) {
                OutlinedTextField(
                    value = partnerCentsValue,
                    onValueChange = onPartnerCentsChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Partner cents (cents/L)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = shapes.control,
                    colors = fieldColors
                )
                // This note is shown only beside the partner field. Nothing in this form chooses
                // between the two saved rules.
                Text(
                    text = "Fuel Lock and partner offers (NAB Goodies, Telstra Plus, Linkt) can't be used together. HitchNav always uses whichever is cheaper.",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Equal weights split the row so CANCEL and SAVE RULE each take half the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                ActionChip(
                    label = "CANCEL",
                    bgColor = colors.mutedWell,
                    borderColor = colors.borderSubtle,
                    textColor = colors.textPrimary,
                    modifier = Modifier.weight(1f),
                    onClick = onCancel
                )
                ActionChip(
                    label = "SAVE RULE",
                    bgColor = colors.brandOrange,
                    borderColor = colors.brandOrangeLip,
                    textColor = colors.onBrandOrange,
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
            }
        }
    }
}

/**
 * Modifier order matters. Clip comes before background and clickable so the fill and the press
 * ripple stay inside the rounded shape. Padding comes after clickable so the padded area counts as
 * part of the touch target. heightIn keeps every chip at least outbackMinTap tall, and Role.Button
 * exposes it as a button to accessibility services.
 */
@Composable
private fun ActionChip(
    label: String,
    bgColor: Color,
    borderColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shapes = HitchNavTheme.shapes
    Box(
        modifier = modifier
            .heightIn(min = outbackMinTap)
            .clip(shapes.control)
            .background(bgColor)
            .border(1.dp, borderColor, shapes.control)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = textColor,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
