/*
 * Builds the lazy-list item body that draws one hospital card per index, wiring its call action to
 * dialNumber and its navigate action to the caller's callback with the hospital's name and
 * coordinates.
 */
package studio.calvaro.hitchnav.tools.guardian

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import studio.calvaro.hitchnav.core.data.HospitalFacility

fun HospitalItemContent(
    items: List<HospitalFacility>,
    context: Context,
    onNavigateToCoords: (String, Double, Double) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val hospital = items[index]
    HospitalEmergencyCard(
        hospital,
        { phone: String ->
            dialNumber(context, phone)
        },
        {
            onNavigateToCoords(
                hospital.name,
                hospital.lat,
                hospital.lon
            )
        },
    )
}
