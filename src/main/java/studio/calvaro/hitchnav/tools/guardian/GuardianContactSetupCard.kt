/*
 * Lets the traveller verify an emergency contact by emailed six-digit code, then send that contact
 * a test alert. The caller supplies `state` and three suspend callbacks, and each callback runs in
 * this composable's coroutine scope. If `state.contactVerified` is true and the user is not
 * editing, a verified banner shows with test-alert and change-contact buttons; otherwise the form
 * shows. Step 1 sends a code, step 2 appears once the caller reports `verificationPending`, and a
 * successful confirm returns to the verified view once the caller's state says so. One `busy` flag
 * and one status banner are shared by all three actions.
 */
package studio.calvaro.hitchnav.tools.guardian

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.guardian.GuardianApiResult
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Guardian cloud check-in setup: verify emergency contact via 6-digit email code,
 * then send test alert.
 */
@Composable
fun GuardianContactSetupCard(
    state: GuardianState,
    onSendVerifyCode: suspend (String, String, String) -> GuardianApiResult,
    onConfirmCode: suspend (String) -> GuardianApiResult,
    onSendTestAlert: suspend () -> GuardianApiResult,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // The scope belongs to this composition, so a callback still running when the card leaves the
    // screen is cancelled with it.
    val scope = rememberCoroutineScope()

    // Keyed on the stored value: typing survives recomposition, but if the stored profile name
    // changes, the field resets to the new stored value and drops unsaved edits.
    var travellerName by remember(state.iceProfile.fullName) {
        mutableStateOf(state.iceProfile.fullName)
    }
    var contactName by remember(state.iceProfile.emergencyContactName) {
        mutableStateOf(state.iceProfile.emergencyContactName)
    }
    var contactEmail by remember(state.iceProfile.emergencyContactEmail) {
        mutableStateOf(state.iceProfile.emergencyContactEmail)
    }
    // Not keyed on state, so a partly typed code survives recomposition; it is cleared only after
    // a successful confirm.
    var codeInput by remember { mutableStateOf("") }
    // One flag for all three requests, so every button's `enabled` check blocks a second request
    // while any call is in flight.
    var busy by remember { mutableStateOf(false) }
    // Null or blank hides the banner at the bottom; `isError` only picks its colours.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }
    // Lets the form show even when the contact is already verified; only a successful confirm sets
    // it back to false.
    var editingContact by remember { mutableStateOf(false) }

    HitchCard {
        Text(
            text = "EMERGENCY CONTACT (CLOUD CHECK-IN)",
            style = MaterialTheme.typography.labelLarge,
            color = colors.sectionLabel,
        )

        // Both conditions are needed: a verified contact alone still shows the form while
        // `editingContact` is true.
        if (state.contactVerified && !editingContact) {
            // Falls back to a generic label when the stored name is blank; the email is shown as
            // stored, even if empty.
            val verifiedName = state.iceProfile.emergencyContactName.ifBlank { "Emergency Contact" }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shapes.control)
                    .background(colors.goodBg)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text(
                    "Verified ✓  $verifiedName (${state.iceProfile.emergencyContactEmail})",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.goodText,
                    fontWeight = FontWeight.Bold,
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(shapes.control)
                    .background(colors.priceEmerald)
                    .clickable(enabled = !busy, role = Role.Button) {
                        // Each action clears the old message and sets `busy` before suspending, so
                        // the button label switches to its in-progress text and stale results
                        // vanish at once.
                        scope.launch {
                            busy = true
                            statusMessage = null
                            val result = onSendTestAlert()
                            busy = false
                            // Set from the same result as the message, so the banner colour always
                            // matches the outcome.
                            isError = !result.ok
                            statusMessage = if (result.ok) {
                                "Test email sent to $verifiedName"
                            } else {
                                // A failed result may carry no `errorMessage`; this text is shown
                                // then.
                                result.errorMessage ?: "Could not send test alert. Check signal and try again."
                            }
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (busy) "SENDING TEST ALERT..." else "SEND TEST ALERT",
                    style = MaterialTheme.typography.labelLarge,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }

            // Only flips `editingContact`; the stored contact and `contactVerified` stay
            // unchanged, and the form opens prefilled from the profile.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(shapes.control)
                    .background(colors.mutedWell)
                    .border(1.dp, colors.borderSubtle, shapes.control)
                    .clickable(enabled = !busy, role = Role.Button) { editingContact = true }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "CHANGE EMERGENCY CONTACT",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            Text(
                "Step 1: Enter your name and trusted contact so we can verify their email before you head out.",
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary,
            )

            OutlinedTextField(
                value = travellerName,
                onValueChange = { travellerName = it },
                label = { Text("Your name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = contactName,
                onValueChange = { contactName = it },
                label = { Text("Emergency contact name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = contactEmail,
                onValueChange = { contactEmail = it },
                label = { Text("Contact email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(shapes.control)
                    .background(colors.brandOrange)
                    .clickable(enabled = !busy, role = Role.Button) {
                        // Checks only that both names are non-blank and that the email contains
                        // "@", so "a@" passes. On failure it shows an error without launching
                        // anything and leaves `busy` unchanged.
                        if (travellerName.isBlank() || contactName.isBlank() || !contactEmail.contains("@")) {
                            isError = true
                            statusMessage = "Please enter your name, contact name, and a valid email."
                        } else {
                            scope.launch {
                                busy = true
                                statusMessage = null
                                // Sends the field values untrimmed, in the order traveller name,
                                // contact name, email.
                                val result = onSendVerifyCode(travellerName, contactName, contactEmail)
                                busy = false
                                isError = !result.ok
                                statusMessage = if (result.ok) {
                                    "6-digit code sent to $contactName. Ask them for the code below."
                                } else {
                                    result.errorMessage ?: "Could not send code. Check mobile signal and try again."
                                }
                            }
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (busy) "SENDING CODE..." else "SEND 6-DIGIT CODE",
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.onBrandOrange,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }

            // Shows step 2 when the caller reports a pending code, and keeps it visible when the
            // user has already typed digits even if that flag turns false.
            if (state.verificationPending || codeInput.isNotBlank()) {
                Text(
                    "Step 2: Enter the 6-digit code your contact received.",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary,
                )
                // Keeps digits only and caps the length at six; pasting "12-34 567" gives digits
                // "1234567", then "123456".
                OutlinedTextField(
                    value = codeInput,
                    onValueChange = { v -> codeInput = v.filter { it.isDigit() }.take(6) },
                    label = { Text("6-digit code") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Enabled only with exactly six digits and no request in flight, so
                // `onConfirmCode` always receives a full six-digit string.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(shapes.control)
                        .background(colors.priceEmerald)
                        .clickable(enabled = !busy && codeInput.length == 6, role = Role.Button) {
                            scope.launch {
                                busy = true
                                statusMessage = null
                                // The code is read when the click fires; `busy` disables the
                                // button, so the code cannot be confirmed twice at once.
                                val result = onConfirmCode(codeInput)
                                busy = false
                                isError = !result.ok
                                if (result.ok) {
                                    // Clearing the code and leaving edit mode lets the card switch
                                    // to the verified view once the caller's state reports
                                    // `contactVerified`.
                                    codeInput = ""
                                    editingContact = false
                                    statusMessage = "Contact verified! You can now switch Trip Guardian on and send a test alert."
                                } else {
                                    // On failure the code stays in the field so the user can
                                    // correct it, and the fallback text covers a result with no
                                    // message.
                                    statusMessage = result.errorMessage ?: "Code did not match or expired."
                                }
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (busy) "CONFIRMING..." else "CONFIRM CONTACT",
                        style = MaterialTheme.typography.labelLarge,
                        color = androidx.compose.ui.graphics.Color.White,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Drawn after both branches, so a message survives a switch between form and verified view
        // until the next action replaces or clears it.
        if (!statusMessage.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shapes.control)
                    .background(if (isError) colors.badBg else colors.goodBg)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The `!!` is covered by the null-or-blank check just above.
                Text(
                    statusMessage!!,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isError) colors.badText else colors.goodText,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
