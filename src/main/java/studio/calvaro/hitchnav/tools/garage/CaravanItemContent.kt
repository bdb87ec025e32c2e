/*
 * Each caravan becomes one full-width, rounded, bordered card in the lazy list, acting as a button
 * that shows the caravan's choice label. The modifier order matters: clip comes before background
 * and border so both follow the control shape, clickable comes before padding so the whole card is
 * the tap target, and heightIn keeps every row at least outbackMinTap tall. The five state holders
 * belong to the caller and are only passed through to PickCaravanAction.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.core.data.CaravanSpecification
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavShapeTokens
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

// One tappable row per caravan match; tapping a row picks that caravan.
internal fun LazyListScope.caravanItemContent(
    items: List<CaravanSpecification>,
    shapes: HitchNavShapeTokens,
    colors: HitchNavExtendedColors,
    pickedCaravanDelegate: MutableState<String?>,
    towedQueryDelegate: MutableState<String>,
    pickedVehicleDelegate: MutableState<String?>,
    heightTextDelegate: MutableState<String>,
    lengthTextDelegate: MutableState<String>,
) {
    // NoItemKey gives every row a null content type, as the default does, and no key is given, so
    // rows are told apart only by position.
    items(items, contentType = NoItemKey) { van ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.control)
                .background(colors.surfaceCard)
                .border(1.dp, colors.borderSubtle, shapes.control)
                .clickable(
                    role = Role.Button,
                    onClick = remember(van) {
                        // The click handler is remembered per caravan, so recomposing the same row
                        // reuses one action object and builds a new one only when that row's
                        // caravan changes.
                        PickCaravanAction(
                            van, pickedCaravanDelegate, towedQueryDelegate,
                            pickedVehicleDelegate, heightTextDelegate, lengthTextDelegate,
                        )
                    },
                )
                .heightIn(min = outbackMinTap)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The label comes from the caravan itself, so two caravans with equal labels show
            // identical rows.
            Text(van.humanChoiceLabel(), color = colors.textPrimary, style = MaterialTheme.typography.labelMedium)
        }
    }
}
