/*
 * Renders discount preset templates by list index as cards. A click writes the chosen preset and
 * fresh input texts into caller-owned MutableState holders.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import studio.calvaro.hitchnav.core.data.DiscountPresetTemplate
import studio.calvaro.hitchnav.core.data.DiscountPresetTemplates

/** Listeneintrag einer Rabattvorlage; ein Klick übernimmt die Vorlage in die Eingabefelder. */
class PresetItemContent(
    private val items: List<DiscountPresetTemplate>,
    private val selectedPresetState: MutableState<DiscountPresetTemplate>,
    private val valueInputState: MutableState<String>,
    private val partnerCentsInputState: MutableState<String>,
    private val customLabelInputState: MutableState<String>
) {
    /**
     * The index must be below items.size, because items[index] throws otherwise; the lazy list's
     * item count must match this list.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val preset = items[index]
        PresetTemplateCard(preset, {
            selectedPresetState.value = preset
            // Clearing the value and partner-cents inputs keeps numbers typed for the previous
            // preset from carrying over to the new one.
            valueInputState.value = ""
            partnerCentsInputState.value = ""
            // Die freie Vorlage startet ohne Bezeichnung, alle anderen mit ihrem Namen.
            customLabelInputState.value =
                if (preset != DiscountPresetTemplates.CUSTOM_RULE) preset.name else ""
        })
    }
}
