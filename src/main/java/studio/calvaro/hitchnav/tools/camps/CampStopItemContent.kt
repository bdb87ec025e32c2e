/*
 * Draws one camp stop row of a lazy list from its index. For sleep, rest and roadside stops it
 * computes a compact TV tower signal label from the shared tower list. It offers an antenna
 * shortcut only when that label exists and a handler was given. Tapping the row stores the place
 * in the shared selection state.
 */
package studio.calvaro.hitchnav.tools.camps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CampStopItemContent(
    private val items: List<CampStopPlace>,
    private val onOpenAntennaForSpot: ((String, Double, Double) -> Unit)?,
    private val allTvTowers: MutableState<List<TvTower>>,
    private val selectedPlace: MutableState<CampStopPlace?>
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    @Composable
    override fun invoke(p1: LazyItemScope, index: Int, p3: Composer?, p4: Int) {
        p1.run {
            val place = items[index]

            // The TV tower peek is only shown for sleep, rest and roadside stops
            val isCompicable = place.category == CampStopCategory.SLEEP_SPOTS ||
                    place.category == CampStopCategory.REST_AREAS ||
                    place.category == CampStopCategory.ROADSIDE_STOPS
            
            val towersList = allTvTowers.value
            // The label is recomputed only when the place id or the tower list changes.
            val signalPeak = remember(
                place.id,
                towersList
            ) {
                if (isCompicable) {
                    formatCompactTvVastPeek(
                        spotLat = place.latitude,
                        spotLon = place.longitude,
                        allTowers = towersList,
                    )
                } else null
            }

            // A null handler hides the antenna action. Other categories always get null here
            // because their peek is always null.
            val onOpenAnt = if (signalPeak != null && onOpenAntennaForSpot != null) {
                remember(onOpenAntennaForSpot, place) {
                    { onOpenAntennaForSpot.invoke(place.name, place.latitude, place.longitude) }
                }
            } else null

            // Remembered per place, so the row gets the same lambda on each recomposition.
            val onSel = remember(place) {
                { selectedPlace.value = place }
            }

            CampStopRowCard(
                place = place,
                signalPeakLabel = signalPeak,
                onOpenAntennaForSpot = onOpenAnt,
                onSelect = onSel
            )
        }
    }
}
