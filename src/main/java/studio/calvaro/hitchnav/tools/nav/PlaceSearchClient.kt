/*
 * Turns free-text place queries into PlaceSuggestion lists for Australia by chaining remote search
 * services and the on-device geocoder, then merging them with offline towns and recent searches.
 * searchAustralia switches to the IO dispatcher and asks the worker first; only a null or empty
 * worker answer sends the query to Photon and, when needed, Nominatim, and a geocoder pass runs
 * last when a house number or a submit lookup is still unmet. Each query function builds a URL,
 * makes a blocking OkHttp call through the shared lazily built client and hands the body to a
 * parse function that drops entries outside latitude -44.5..-9.0 and longitude 111.5..155.5.
 * mergeSuggestions orders sources by query shape and removes duplicates through sameSuggestionAs,
 * and the geocoder pass reuses it to combine its hits with earlier results.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.net.URLEncoder
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.HitchHttpClient
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import studio.calvaro.hitchnav.core.voice.TownCoord

/**
 * Best-effort AU location search.
 *
 * Search order:
 *   1. Places worker
 *   2. Photon Australia
 *   3. Nominatim Australia fallback
 *   4. Android Geocoder, when a house number found no match or a submit search found nothing
 *
 * Results outside the Australian bounding box are dropped.
 */
object PlaceSearchClient {

    /**
     * Sent as the User-Agent header on every request to the worker, Photon and Nominatim.
     */
    private const val USER_AGENT = "HitchNav-Android/2.0 (+https://app.example)"
    private const val WORKER_PLACES_SEARCH_URL = "https://places-api.example/api/places/search"

    // Short connect/read timeouts for interactive search.
    private val httpClient: OkHttpClient by lazy {
        // Built on first use and then shared by all three HTTP lookups.
        HitchHttpClient.withTimeouts(4_500, 6_000)
    }

    // Matches queries that look like a street address.
    private val STREET_QUERY_HINT = Regex(
        "(^\\d+\\s+)|\\b(st|street|rd|road|ave|avenue|dr|drive|hwy|highway|way|ct|court|pl|place|" +
        "cl|close|ln|lane|cres|crescent|tce|terrace|pde|parade|blvd|boulevard|esplanade|circuit|cct)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches either a leading number followed by whitespace or a street-type word standing as a
     * whole word, so "98 gladstone" and "forest rd" match, while "Stanthorpe" does not because
     * "st" must stand alone.
     */
    fun looksLikeStreetAddress(query: String): Boolean =
        STREET_QUERY_HINT.containsMatchIn(query.trim())

    // Matches queries that begin with a house number (e.g. "98 gladstone",
    // "2/430 forest rd").
    private val LEADING_HOUSE_NUMBER = Regex(
        "^(\\d+[a-z]?(?:[/-]\\d+[a-z]?)?)\\s+",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Whitespace must follow the number, so a bare "12" or "12a" with nothing after it is false
     * once trimmed, while "2-4 main" and "12a smith" are true.
     */
    fun startsWithHouseNumber(query: String): Boolean =
        LEADING_HOUSE_NUMBER.containsMatchIn(query.trim())

    /**
     * Group 1 is the number token itself, and a query without one returns false at once. Example:
     * query "98 gladstone" yields "98", so a title "98 Gladstone St" or "Town Hall · 98 Gladstone
     * St" matches, while "980 Gladstone St" does not because a space must follow the number.
     */
    internal fun hasHouseNumberMatch(results: List<PlaceSuggestion>, query: String): Boolean {
        val houseNumber = LEADING_HOUSE_NUMBER.find(query.trim())
            ?.groupValues
            ?.getOrNull(1)
            ?.lowercase()
            ?: return false
        return results.any { suggestion ->
            val title = suggestion.title.lowercase()
            title.startsWith("$houseNumber ") || title.contains(" $houseNumber ")
        }
    }

    /**
     * Merge offline town suggestions with online results.
     *
     * Ordering depends on query shape:
     *   - Empty query → recent searches, then offline towns.
     *   - Starts with a house number or looks like a street address → online FIRST,
     *     then recent searches, then offline towns.
     *   - Town-like query → recent searches, then offline towns, then online.
     *
     * Duplicates (same title and subtitle, or nearby with the same title or category) are dropped.
     */
    fun mergeSuggestions(
        query: String,
        offlineTowns: List<Pair<String, TownCoord>>,
        onlinePlaces: List<PlaceSuggestion>,
        limit: Int = 8,
        recentSearches: List<PlaceSuggestion> = emptyList(),
    ): List<PlaceSuggestion> {
        // Offline names split at the first comma, so "Ballarat, VIC" becomes title "Ballarat" and
        // subtitle "VIC". A name with no comma, or one that starts with a comma, stays whole with
        // an empty subtitle.
        val offline = offlineTowns.map { (name, coord) ->
            val comma = name.indexOf(',')
            val title = if (comma > 0) name.substring(0, comma).trim() else name
            val subtitle = if (comma > 0) name.substring(comma + 1).trim() else ""
            PlaceSuggestion(title = title, subtitle = subtitle, latitude = coord.lat, longitude = coord.lon, category = "Town", source = "offline")
        }
        val normalized = query.trim()
        // Address-shaped queries put online results first, so they win deduplication over a nearby
        // offline town with the same title. The empty-query branch leaves onlinePlaces out
        // altogether.
        val ordered = when {
            normalized.isEmpty()               -> recentSearches + offline
            startsWithHouseNumber(normalized)  -> onlinePlaces + recentSearches + offline
            looksLikeStreetAddress(normalized) -> onlinePlaces + recentSearches + offline
            else                               -> recentSearches + offline + onlinePlaces
        }
        val result = ArrayList<PlaceSuggestion>(limit)
        addSearchResults(result, ordered, limit)
        return result
    }

    /**
     * Keeps the first of any duplicates, so the caller's ordering decides which copy survives, and
     * stops once limit entries are collected. Each candidate is compared against everything
     * already kept.
     */
    private fun addSearchResults(
        destination: MutableList<PlaceSuggestion>,
        source: List<PlaceSuggestion>,
        limit: Int,
    ) {
        for (suggestion in source) {
            if (destination.any { it.sameSuggestionAs(suggestion) }) continue
            destination.add(suggestion)
            if (destination.size >= limit) break
        }
    }

    /**
     * Two suggestions are the same when title and subtitle match, ignoring case and surrounding
     * spaces. They are also the same when they lie within DEDUP_RADIUS_METERS and share either the
     * title or the category. Example: two "Central" entries 40 m apart with different subtitles
     * collapse, and so do two differently titled "Town" entries 40 m apart; the same title 200 m
     * apart with different subtitles is kept twice.
     */
    private fun PlaceSuggestion.sameSuggestionAs(other: PlaceSuggestion): Boolean {
        val sameTitle = title.trim().lowercase() == other.title.trim().lowercase()
        val sameText = sameTitle &&
            subtitle.trim().lowercase() == other.subtitle.trim().lowercase()
        return sameText || (dedupDistanceMeters(other) <= DEDUP_RADIUS_METERS &&
            (sameTitle || category.equals(other.category, ignoreCase = true)))
    }

    private fun PlaceSuggestion.dedupDistanceMeters(other: PlaceSuggestion): Double =
        GuardianDeadlineCalculator.haversineMeters(latitude, longitude, other.latitude, other.longitude)

    /**
     * Search Australian places by free text.
     *
     * The places worker is tried first; when it has nothing, Photon and Nominatim are
     * queried. The Android Geocoder is consulted when a house-number query has no
     * matching result or a submit search found nothing.
     */
    suspend fun searchAustralia(
        query: String,
        limit: Int = 8,
        biasLat: Double? = null,
        biasLon: Double? = null,
        mode: String = "autocomplete",
        context: Context? = null,
    ): List<PlaceSuggestion> = withContext(Dispatchers.IO) {
        // Submit lookups accept two-character queries and autocomplete needs three. Anything
        // shorter returns an empty list without any network call.
        val trimmed = query.trim()
        if (trimmed.length < 2) return@withContext emptyList()
        val minimumLength = if (mode == "submit") 2 else 3
        if (trimmed.length < minimumLength) return@withContext emptyList()

        val houseNumber = startsWithHouseNumber(trimmed)
        val submitLookup = mode == "submit"

        // Any exception from the worker call, such as a network or JSON error, becomes null here.
        // A null or an empty answer both lead to the Photon path.
        val workerResults = runCatching { queryWorkerPlacesSearch(trimmed, biasLat, biasLon, mode, limit) }.getOrNull()
        var onlineResults = if (!workerResults.isNullOrEmpty()) {
            workerResults
        } else {
            val photonResults = runCatching { queryPhoton(trimmed, limit, biasLat, biasLon) }.getOrDefault(emptyList())
            // Nominatim is queried always for submit lookups, when Photon found nothing, or when a
            // house-number query has no title carrying that number.
            val shouldQueryNominatim = submitLookup ||
                photonResults.isEmpty() ||
                (houseNumber && !hasHouseNumberMatch(photonResults, trimmed))

            val nominatimResults = if (shouldQueryNominatim) {
                runCatching { queryNominatim(trimmed, limit) }.getOrDefault(emptyList())
            } else {
                emptyList()
            }

            // Nominatim results lead only for house-number queries; otherwise Photon keeps first
            // place. No deduplication happens at this step.
            if (houseNumber) nominatimResults + photonResults else photonResults + nominatimResults
        }
        // The geocoder pass needs a Context. It runs when the results so far still lack the house
        // number, or when a submit search came back empty.
        val needsGeocoderRecovery = context != null && (
            (houseNumber && !hasHouseNumberMatch(onlineResults, trimmed)) ||
                (submitLookup && onlineResults.isEmpty())
            )

        if (needsGeocoderRecovery && context != null) {
            val geocoderResults = runCatching {
                queryAndroidGeocoder(context, trimmed, limit)
            }.getOrDefault(emptyList())
            if (geocoderResults.isNotEmpty()) {
                // Merging with the trimmed query reuses the address-first ordering for
                // house-number and street queries, so geocoder hits come first and earlier results
                // are deduplicated against them. No offline towns or recent searches are passed,
                // so only these online entries take part.
                onlineResults = mergeSuggestions(trimmed, emptyList(), geocoderResults + onlineResults, limit)
            }
        }

        // Photon plus Nominatim can hold up to twice limit entries, so this final take enforces
        // the cap.
        onlineResults.take(limit)
    }

    private fun queryWorkerPlacesSearch(
        query: String,
        biasLat: Double?,
        biasLon: Double?,
        mode: String,
        limit: Int,
    ): List<PlaceSuggestion>? {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = buildString {
            append(WORKER_PLACES_SEARCH_URL)
            append("?q=")
            append(encoded)
            append("&mode=")
            // Any mode other than "submit" is sent as autocomplete, and the limit is clamped to
            // 1..10 before it goes into the URL.
            append(if (mode == "submit") "submit" else "autocomplete")
            append("&limit=")
            append(limit.coerceIn(1, 10))
            // Bias coordinates are sent only when both are present and inside the Australian box.
            // Locale.US formatting keeps a dot as the decimal separator whatever the device
            // locale, e.g. -33.8688 rather than -33,8688.
            if (biasLat != null && biasLon != null &&
                biasLat in -44.5..-9.0 && biasLon in 111.5..155.5
            ) {
                append("&lat=")
                append(String.format(Locale.US, "%.4f", biasLat))
                append("&lon=")
                append(String.format(Locale.US, "%.4f", biasLon))
            }
        }
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .get()
            .build()
        // A non-success status returns null, which the caller treats like an empty answer; use
        // closes the response on every return path.
        httpClient.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return emptyList()
            return parseWorkerPlacesResponse(body, limit)
        }
    }

    /**
     * Entries without a title, or with missing, non-finite or out-of-box coordinates, are skipped,
     * and missing optional strings become empty. Malformed JSON throws, and searchAustralia
     * absorbs it through runCatching.
     */
    internal fun parseWorkerPlacesResponse(json: String, limit: Int = 8): List<PlaceSuggestion> {
        val data = JSONObject(json)
        val arr = data.optJSONArray("results") ?: return emptyList()
        val out = ArrayList<PlaceSuggestion>(minOf(limit, arr.length()))
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val title = item.optString("title", "").trim()
            if (title.isEmpty()) continue
            val lat = item.optDouble("lat", Double.NaN)
            val lon = item.optDouble("lon", Double.NaN)
            if (!lat.isFinite() || !lon.isFinite() || lat !in -44.5..-9.0 || lon !in 111.5..155.5) continue
            out.add(
                PlaceSuggestion(
                    title = title,
                    subtitle = item.optString("subtitle", "").trim(),
                    latitude = lat,
                    longitude = lon,
                    category = item.optString("category", "").trim(),
                    id = item.optString("id", "").trim(),
                    source = item.optString("source", "").trim(),
                )
            )
            if (out.size >= limit) break
        }
        return out
    }

    /**
     * On-device address lookup via Android Geocoder. Returns nothing on devices
     * without a Geocoder backend.
     */
    private suspend fun queryAndroidGeocoder(
        context: Context,
        query: String,
        limit: Int,
    ): List<PlaceSuggestion> {
        // Returns empty when the platform reports no Geocoder backend.
        if (!Geocoder.isPresent()) return emptyList()
        val geocoder = Geocoder(context.applicationContext, Locale("en", "AU"))
        // ", Australia" is appended unless the query already names it, so "98 gladstone" becomes
        // "98 gladstone, Australia".
        val queryText = if (!query.contains("australia", ignoreCase = true)) {
            "$query, Australia"
        } else {
            query
        }

        // On API 33 and later the listener overload is wrapped in a cancellable coroutine with a
        // 3.5 s limit, and a timeout yields null, which becomes an empty list. Older releases use
        // the blocking overload on the IO thread that searchAustralia switched to.
        val addresses: List<Address> = if (Build.VERSION.SDK_INT >= 33) {
            withTimeoutOrNull(3_500) {
                suspendCancellableCoroutine { cont ->
                    runCatching {
                        geocoder.getFromLocationName(
                            queryText,
                            limit.coerceIn(1, 6),
                            /* lowerLeft  */ -43.7, 112.9,
                            /* upperRight */ -10.0, 153.7,
                            object : Geocoder.GeocodeListener {
                                override fun onGeocode(addrs: MutableList<Address>) {
                                    // isActive turns false once the continuation has resumed or
                                    // the timeout has cancelled it. A late callback is then
                                    // dropped instead of resuming a second time.
                                    if (cont.isActive) cont.resume(addrs)
                                }
                                override fun onError(errorMessage: String?) {
                                    if (cont.isActive) cont.resume(emptyList())
                                }
                            },
                        )
                    }.onFailure {
                        // If getFromLocationName throws synchronously, the coroutine resumes with
                        // an empty list at once rather than waiting out the timeout.
                        if (cont.isActive) cont.resume(emptyList())
                    }
                }
            } ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            runCatching {
                // The deprecated overload may return null, which is mapped to an empty list; both
                // paths clamp the limit to 1..6.
                geocoder.getFromLocationName(
                    queryText,
                    limit.coerceIn(1, 6),
                    -43.7, 112.9, -10.0, 153.7,
                ) ?: emptyList()
            }.getOrDefault(emptyList())
        }

        // Addresses without coordinates or outside the Australian box are dropped.
        return addresses.mapNotNull { addr ->
            if (!addr.hasLatitude() || !addr.hasLongitude()) return@mapNotNull null
            val lat = addr.latitude
            val lon = addr.longitude
            if (lat !in -44.5..-9.0 || lon !in 111.5..155.5) return@mapNotNull null

            // subThoroughfare holds the house number, thoroughfare the street name.
            val streetNumber = addr.subThoroughfare?.trim()?.takeIf { it.isNotEmpty() }
            val streetName = addr.thoroughfare?.trim()?.takeIf { it.isNotEmpty() }
            val streetLine = listOfNotNull(streetNumber, streetName).joinToString(" ")

            // Combine the feature name with the street line when they differ; otherwise
            // fall back to the street line, the feature name, then the first address line.
            val feature = addr.featureName?.trim().orEmpty()
            // Example: featureName "Town Hall", subThoroughfare "1" and thoroughfare "Main St"
            // give "Town Hall · 1 Main St". When featureName is only the house number, or already
            // appears in the street line, the title is just "1 Main St". With no street line it
            // falls back to the feature name, then to the text before the first comma of the first
            // address line, and an address with none of these is skipped.
            val title = when {
                streetLine.isNotBlank() && feature.isNotBlank() &&
                    !feature.equals(addr.subThoroughfare?.trim(), ignoreCase = true) &&
                    !streetLine.contains(feature, ignoreCase = true) -> "$feature · $streetLine"
                streetLine.isNotBlank() -> streetLine
                feature.isNotBlank()    -> feature
                else                    -> addr.getAddressLine(0)?.takeIf { it.isNotBlank() }
                    ?.substringBefore(',')?.trim() ?: return@mapNotNull null
            }

            // Town falls back from locality to subLocality to subAdminArea. The subtitle joins it
            // with the state abbreviation and postcode, e.g. "Parramatta NSW 2150".
            val town = addr.locality?.trim().orEmpty().ifBlank {
                addr.subLocality?.trim().orEmpty()
            }.ifBlank {
                addr.subAdminArea?.trim().orEmpty()
            }
            val stateAbbr = abbreviateAuState(addr.adminArea?.trim().orEmpty())
            val postcode = addr.postalCode?.trim().orEmpty()
            val subtitle = listOf(town, stateAbbr, postcode).filter { it.isNotBlank() }.joinToString(" ")

            // Category is "Address" when a street line exists and "Place" otherwise.
            PlaceSuggestion(
                title = title,
                subtitle = subtitle,
                latitude = lat,
                longitude = lon,
                category = if (streetLine.isNotBlank()) "Address" else "Place",
                source = "geocoder",
            )
        }
    }

    /**
     * Photon receives the limit unclamped and a bbox in minLon,minLat,maxLon,maxLat order. The
     * bias is added only for coordinates inside the Australian box.
     */
    internal fun queryPhoton(query: String, limit: Int, biasLat: Double? = null, biasLon: Double? = null): List<PlaceSuggestion> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val hasBias = biasLat != null && biasLon != null &&
                biasLat in -44.5..-9.0 && biasLon in 111.5..155.5
        val biasParams = if (hasBias)
            "&lat=${"%.4f".format(Locale.US, biasLat)}&lon=${"%.4f".format(Locale.US, biasLon)}"
        else ""
        val url =
            "https://photon.komoot.io/api/?q=$encoded&limit=$limit&lang=en&bbox=112.9,-43.7,153.7,-10.0$biasParams"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .get()
            .build()
        // A failed status or a blank body returns empty; network errors propagate to the
        // runCatching in searchAustralia.
        httpClient.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return emptyList()
            return parsePhotonResponse(body, limit)
        }
    }

    /**
     * A feature is skipped when its geometry, properties or two finite in-box coordinates are
     * missing, or when it carries a country code other than AU. A feature with no country code is
     * accepted.
     */
    internal fun parsePhotonResponse(json: String, limit: Int = 5): List<PlaceSuggestion> {
        val data = JSONObject(json)
        val features = data.optJSONArray("features") ?: return emptyList()
        val out = ArrayList<PlaceSuggestion>(limit)
        for (i in 0 until features.length()) {
            val f = features.optJSONObject(i) ?: continue
            val geom = f.optJSONObject("geometry") ?: continue
            val coords = geom.optJSONArray("coordinates") ?: continue
            if (coords.length() < 2) continue
            // GeoJSON stores coordinates as [longitude, latitude], hence index 0 for lon and 1 for
            // lat.
            val lon = coords.optDouble(0, Double.NaN)
            val lat = coords.optDouble(1, Double.NaN)
            if (!lat.isFinite() || !lon.isFinite() || lat !in -44.5..-9.0 || lon !in 111.5..155.5) continue

            val p = f.optJSONObject("properties") ?: continue
            val countryCode = p.optString("countrycode", "").trim().uppercase()
            if (countryCode.isNotEmpty() && countryCode != "AU") continue

            val houseNumber = p.optString("housenumber", "").trim()
            val street = p.optString("street", "").trim()
            val featureName = p.optString("name", "").trim()
            // Town is the first non-empty value among city, locality, district and county.
            val town = listOfNotNull(
                p.optString("city", "").trim().takeIf { it.isNotEmpty() },
                p.optString("locality", "").trim().takeIf { it.isNotEmpty() },
                p.optString("district", "").trim().takeIf { it.isNotEmpty() },
                p.optString("county", "").trim().takeIf { it.isNotEmpty() },
            ).firstOrNull().orEmpty()
            val stateRaw = p.optString("state", "").trim()
            val stateAbbr = abbreviateAuState(stateRaw)
            val postcode = p.optString("postcode", "").trim()

            val addressNumber = listOfNotNull(
                houseNumber.takeIf { it.isNotEmpty() },
                street.takeIf { it.isNotEmpty() },
            ).joinToString(" ")

            // Example: name "Town Hall", housenumber "1" and street "Main St" give "Town Hall · 1
            // Main St". A road feature whose name equals its street shows only the address line,
            // and a feature with no address or name uses the town. With none of these, the feature
            // is skipped.
            val title = when {
                addressNumber.isNotEmpty() && featureName.isNotEmpty() && !featureName.equals(street, ignoreCase = true) ->
                    "$featureName · $addressNumber"
                addressNumber.isNotEmpty() -> addressNumber
                featureName.isNotEmpty()   -> featureName
                town.isNotEmpty()          -> town
                else -> continue
            }
            // The town is left out when it equals the title, so a town feature "Bendigo" in
            // Victoria with postcode 3550 gets the subtitle "VIC 3550".
            val subtitle = listOfNotNull(
                town.takeIf { it.isNotEmpty() && !title.equals(it, ignoreCase = true) },
                stateAbbr.takeIf { it.isNotEmpty() },
                postcode.takeIf { it.isNotEmpty() },
            ).joinToString(" ")

            out.add(PlaceSuggestion(title = title, subtitle = subtitle, latitude = lat, longitude = lon))
            if (out.size >= limit) break
        }
        return out
    }

    /**
     * Nominatim search, used as a fallback to Photon.
     */
    internal fun queryNominatim(query: String, limit: Int): List<PlaceSuggestion> {
        // jsonv2 returns a top-level array with lat and lon as strings, which is the shape
        // parseNominatimResponse expects.
        val encoded = URLEncoder.encode(query, "UTF-8")
        // addressdetails=1 returns road + house_number + suburb… so we can build clean titles.
        val url = "https://nominatim.openstreetmap.org/search?format=jsonv2&countrycodes=au&addressdetails=1&limit=$limit&q=$encoded"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .get()
            .build()
        httpClient.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return emptyList()
            return parseNominatimResponse(body, limit)
        }
    }

    internal fun parseNominatimResponse(json: String, limit: Int = 5): List<PlaceSuggestion> {
        // A body that is not a JSON array makes JSONArray throw, and the caller's runCatching
        // turns that into an empty list.
        val arr = JSONArray(json)
        val out = ArrayList<PlaceSuggestion>(limit)
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Coordinates arrive as strings; entries whose values do not parse, or fall outside
            // the box, are skipped.
            val lat = obj.optString("lat", "").toDoubleOrNull() ?: continue
            val lon = obj.optString("lon", "").toDoubleOrNull() ?: continue
            if (lat !in -44.5..-9.0 || lon !in 111.5..155.5) continue
            val addr = obj.optJSONObject("address")
            val houseNumber = addr?.optString("house_number", "")?.trim().orEmpty()
            val road = addr?.optString("road", "")?.trim().orEmpty()
            // Town prefers suburb, then town, city and village. With no address object every
            // address field is empty, and the title comes from name or from the first display_name
            // segment.
            val town = addr?.optString("suburb", "")?.trim().orEmpty()
                .ifEmpty { addr?.optString("town", "")?.trim().orEmpty() }
                .ifEmpty { addr?.optString("city",  "")?.trim().orEmpty() }
                .ifEmpty { addr?.optString("village", "")?.trim().orEmpty() }
            val state = abbreviateAuState(addr?.optString("state", "")?.trim().orEmpty())
            val postcode = addr?.optString("postcode", "")?.trim().orEmpty()

            val streetLine = listOfNotNull(
                houseNumber.takeIf { it.isNotEmpty() },
                road.takeIf { it.isNotEmpty() },
            ).joinToString(" ")

            val featureName = obj.optString("name", "").trim()
            val displayFirst = obj.optString("display_name", "")
                .substringBefore(',')
                .trim()

            // Same title rules as Photon, except that the last fallback is the text before the
            // first comma of display_name instead of the town.
            val title = when {
                streetLine.isNotEmpty() && featureName.isNotEmpty() && !featureName.equals(road, ignoreCase = true) ->
                    "$featureName · $streetLine"
                streetLine.isNotEmpty() -> streetLine
                featureName.isNotEmpty() -> featureName
                displayFirst.isNotEmpty() -> displayFirst
                else -> continue
            }

            val subtitle = listOfNotNull(
                town.takeIf { it.isNotEmpty() && !title.equals(it, ignoreCase = true) },
                state.takeIf { it.isNotEmpty() },
                postcode.takeIf { it.isNotEmpty() },
            ).joinToString(" ")

            out.add(PlaceSuggestion(title = title, subtitle = subtitle, latitude = lat, longitude = lon))
            if (out.size >= limit) break
        }
        return out
    }

    /**
     * Maps full names or existing abbreviations, case-insensitively, to upper-case codes, e.g.
     * "Victoria" becomes "VIC". Anything else comes back unchanged.
     */
    private fun abbreviateAuState(raw: String): String = when (raw.lowercase()) {
        "new south wales", "nsw"   -> "NSW"
        "victoria", "vic"          -> "VIC"
        "queensland", "qld"        -> "QLD"
        "south australia", "sa"    -> "SA"
        "western australia", "wa"  -> "WA"
        "tasmania", "tas"          -> "TAS"
        "northern territory", "nt" -> "NT"
        "australian capital territory", "act" -> "ACT"
        else -> raw
    }

    /**
     * Radius used by sameSuggestionAs: entries within 60 m that share a title or a category count
     * as duplicates.
     */
    private const val DEDUP_RADIUS_METERS = 60.0
}
