/*
 * Renders a saved discount rule by list index as a card whose callbacks pass the rule id back to
 * the caller.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import studio.calvaro.hitchnav.core.data.DiscountRule

/** Listeneintrag einer gespeicherten Rabattregel mit Umschalten und Löschen. */
class RuleItemContent(
    private val items: List<DiscountRule>,
    private val onToggleRule: (String, Boolean) -> Unit,
    private val onDeleteRule: (String) -> Unit
) {
    /**
     * The toggle passes the inverse of the current isEnabled, so the caller receives the desired
     * new state.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val rule = items[index]
        SavedDiscountCard(
            rule,
            { onToggleRule(rule.id, !rule.isEnabled) },
            { onDeleteRule(rule.id) }
        )
    }
}
