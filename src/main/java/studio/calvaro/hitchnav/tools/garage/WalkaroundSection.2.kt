/*
 * Draws the walkaround checklist card for one rig preset, driven entirely by a session state
 * object and a set of callbacks. The categories for the preset give the full item list and the
 * progress total. The header shows how many items are done, then one of two panels follows: a step
 * panel with navigation buttons while a session is running, or a start button otherwise. Every
 * checklist item is then listed as a tappable row. Nothing is changed here, so the caller must
 * apply each callback and pass in a new walkaround for the screen to update.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * Taps on the step buttons go straight to the matching lambdas, and onToggleItem receives the
 * flat, zero-based position of the tapped row across all categories.
 */
@Composable
fun WalkaroundSection(
    preset: RigPreset,
    walkaround: WalkaroundSessionState,
    onStart: () -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    onRepeat: () -> Unit,
    onCompleteAll: () -> Unit,
    onToggleItem: (Int) -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // The categories are looked up again on each recomposition, and totalItems adds up every
    // category, so categories of 4 and 6 items give 10.
    val categories = RigReadinessChecklist.getCategoriesForPreset(preset)
    val totalItems = categories.sumOf { it.items.size }
    // The progress count is the number of completed indices, so three ticked items out of ten show
    // as "3 / 10" in the subtitle.
    val completedCount = walkaround.completedIndices.size

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.surfaceCard)
            .border(1.dp, colors.borderSubtle, shapes.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Walkaround Check",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The subtitle turns emerald once the session reports it is finished, and stays
                // secondary text while it is in progress or idle.
                Text(
                    text = "${RigReadinessChecklist.getTitleForPreset(preset)} • $completedCount / $totalItems",
                    color = if (walkaround.isFinished) colors.priceEmerald else colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // The step panel needs both an active session and a current item; if either is missing,
        // the start button is shown instead.
        if (walkaround.isActive && walkaround.currentItem != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shapes.control)
                    .background(colors.warnBg)
                    .border(1.5.dp, colors.brandOrange, shapes.control)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The step number is shown starting from one, so currentIndex 0 reads "STEP 1 OF
                // n". Here n is the session's own items list, not totalItems from the categories.
                Text(
                    text = "STEP ${walkaround.currentIndex + 1} OF ${walkaround.items.size}",
                    color = colors.warnText,
                    style = MaterialTheme.typography.labelMedium,
                )
                // orEmpty keeps the argument a non-null String; inside this branch currentItem has
                // already been checked to be non-null.
                Text(
                    text = walkaround.currentItem.orEmpty(),
                    color = colors.warnText,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Both button rows split their width evenly through weight(1f), and each button is
                // at least outbackMinTap tall.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onNext,
                        modifier = Modifier.weight(1f).heightIn(min = outbackMinTap),
                        shape = shapes.control,
                        colors = ButtonDefaults.buttonColors(containerColor = colors.brandOrange, contentColor = colors.onBrandOrange),
                    ) {
                        Text("NEXT", style = MaterialTheme.typography.labelLarge)
                    }
                    OutlinedButton(
                        onClick = onRepeat,
                        modifier = Modifier.weight(1f).heightIn(min = outbackMinTap),
                        shape = shapes.control,
                    ) {
                        Text("REPEAT", color = colors.warnText, style = MaterialTheme.typography.labelLarge)
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = onSkip,
                        modifier = Modifier.weight(1f).heightIn(min = outbackMinTap),
                        shape = shapes.control,
                    ) {
                        Text("SKIP", color = colors.warnText, style = MaterialTheme.typography.labelLarge)
                    }
                    OutlinedButton(
                        onClick = onCompleteAll,
                        modifier = Modifier.weight(1f).heightIn(min = outbackMinTap),
                        shape = shapes.control,
                    ) {
                        Text("DONE ALL", color = colors.warnText, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        } else {
            // Only the label depends on the finished state; both labels call the same onStart.
            Button(
                onClick = onStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = outbackMinTap),
                shape = shapes.control,
                colors = ButtonDefaults.buttonColors(containerColor = colors.brandOrange, contentColor = colors.onBrandOrange),
            ) {
                Text(
                    text = if (walkaround.isFinished) "RUN WALKAROUND AGAIN" else "START SPOKEN WALKAROUND",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // Items are numbered across all categories, matching the session's indices
        var itemIndex = 0
        // The counter runs across category boundaries, so items are numbered in one sequence. If
        // the first category has 4 items, the first item of the second category gets index 4, the
        // same position onToggleItem and completedIndices use.
        categories.forEach { category ->
            Text(
                text = category.title.uppercase(),
                color = colors.sectionLabel,
                style = MaterialTheme.typography.labelMedium,
            )
            category.items.forEach { item ->
                val index = itemIndex++
                val checked = index in walkaround.completedIndices
                // A row is highlighted only while the session is active. When no session is
                // running, currentIndex does not highlight any row.
                val isCurrent = walkaround.isActive && walkaround.currentIndex == index
                // The whole row is a single click target with the checkbox role, and it is at
                // least outbackMinTap tall. A tap reports this row's flat index rather than the
                // item text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shapes.tag)
                        .background(if (isCurrent) colors.warnBg else colors.mutedWell)
                        .border(1.dp, if (isCurrent) colors.brandOrange else colors.borderSubtle, shapes.tag)
                        .clickable(role = Role.Checkbox) { onToggleItem(index) }
                        .heightIn(min = outbackMinTap)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 24dp box is filled and bordered in emerald with a white tick when the
                    // item is checked. Otherwise it is an empty box on the card surface.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(shapes.tag)
                            .border(1.5.dp, if (checked) colors.priceEmerald else colors.borderHighlight, shapes.tag)
                            .background(if (checked) colors.priceEmerald else colors.surfaceCard),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (checked) {
                            Text("✓", color = Color.White, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    // Checked wins over current when choosing the text colour, so a completed item
                    // that is also the current step shows secondary text rather than warning text.
                    Text(
                        text = item,
                        modifier = Modifier.weight(1f),
                        color = if (checked) colors.textSecondary else if (isCurrent) colors.warnText else colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
