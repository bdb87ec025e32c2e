/*
 * The navigator's route search, written: what is typed is matched against the recent choices
 * (RecentSearchStore) and then PlaceSearchClient's places around the fix. A tapped place, or the
 * top one when the keyboard's search is pressed, is recorded as a recent choice and handed on.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.tools.nav.PlaceSearchClient
import studio.calvaro.hitchnav.tools.nav.PlaceSuggestion
import studio.calvaro.hitchnav.tools.nav.queryRecentMatches
import studio.calvaro.hitchnav.tools.nav.recordPlaceSelection
import studio.calvaro.hitchnav.tools.nav.recordTopSuggestion

/**
 * Each change of the query restarts the search effect. The keyboard's search action or a tapped
 * chip records the choice on the IO dispatcher before handing it to onChoose.
 */
@Composable
internal fun MapRouteSearchPanel(fix: GpsFrame?, onChoose: (PlaceSuggestion) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf<List<PlaceSuggestion>>(emptyList()) }
    val suggestedFor = remember { mutableStateOf<String?>(null) }
    // Keyed on the query, so each keystroke cancels the running effect; with the 300 ms delay,
    // only a pause in typing reaches the search.
    LaunchedEffect(query.value) {
        // typing on cancels the last search
        delay(300)
        val clean = query.value.trim()
        // The search is biased to the current fix when one exists, and otherwise runs with null
        // bias coordinates.
        val online = PlaceSearchClient.searchAustralia(clean, biasLat = fix?.latitude, biasLon = fix?.longitude, context = context)
        // Recent matches come first, so when a search result has the same route label, distinctBy
        // keeps the recent entry.
        suggestions.value = (withContext(Dispatchers.IO) { queryRecentMatches(context, clean) } + online).distinctBy { it.routeLabel }
        // Records which query these suggestions belong to, so the search key can tell whether they
        // are current.
        suggestedFor.value = query.value
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("Where to?") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                scope.launch {
                    // Uses the top suggestion only if it was made for the exact current text.
                    // Otherwise a fresh submit search runs, and if that finds nothing too, the key
                    // does nothing.
                    val top = suggestions.value.takeIf { suggestedFor.value == query.value }?.firstOrNull()
                        ?: PlaceSearchClient.searchAustralia(query.value, mode = "submit", context = context).firstOrNull()
                        ?: return@launch
                    withContext(Dispatchers.IO) { recordTopSuggestion(context, top) }
                    onChoose(top)
                }
            }),
        )
        // At most six chips are shown, however many suggestions there are.
        suggestions.value.take(6).forEach { place ->
            AntennaChipButton(place.routeLabel, false, {
                scope.launch {
                    // The choice is recorded on the IO dispatcher before onChoose runs.
                    withContext(Dispatchers.IO) { recordPlaceSelection(context, place) }
                    onChoose(place)
                }
            })
        }
    }
}
