/*
 * Checks a state's severe-weather warning feed, at most once per poll interval and only while
 * enabled, online and driving, and hands back one warning that has not been reported before.
 * pollIfDue maps the position to a state code and a feed URL, claims the poll slot under a lock,
 * and fetches the XML off the main thread. It then filters the feed items down to severe,
 * non-cancelled warnings. The seen-ID set and last-poll time are shared state guarded by one lock,
 * and reset clears both. Any missing state, feed, response or matching item yields null rather
 * than an error.
 */
package studio.calvaro.hitchnav.core.guardian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Polls BoM public severe-weather XML feeds when online and driving.
 * Designed for graceful offline no-op.
 */
class StormWarningMonitor(
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val feedFetcher: suspend (String) -> String? = ::defaultFetchXml
) {
    /**
     * Guards seenWarningIds and lastPollEpochMs; the network fetch and parsing run outside it, so
     * a slow request never blocks reset.
     */
    private val lock = Any()
    private val seenWarningIds = hashSetOf<String>()
    private var lastPollEpochMs: Long = 0L

    /**
     * Clearing both lets the next poll run at once and lets warnings already reported be returned
     * again.
     */
    fun reset() {
        synchronized(lock) {
            seenWarningIds.clear()
            lastPollEpochMs = 0L
        }
    }

    suspend fun pollIfDue(
        lat: Double,
        lon: Double,
        isOnline: Boolean,
        isDriving: Boolean,
        enabled: Boolean,
        nowMs: Long = System.currentTimeMillis()
    ): ActiveStormWarning? {
        if (!enabled || !isOnline || !isDriving) return null
        val stateCode = resolveStateCode(lat, lon) ?: return null
        val url = stateFeedUrl(stateCode) ?: return null
        synchronized(lock) {
            // A zero time means no poll yet, so the first call always proceeds; with the default
            // 900,000 ms interval, a last poll at 1,000,000 and now at 1,500,000 gives 500,000 <
            // 900,000, so the call returns null.
            if (lastPollEpochMs > 0L && nowMs - lastPollEpochMs < pollIntervalMs) return null
            // The slot is claimed before fetching, so a failed or empty fetch still waits a full
            // interval before the next attempt.
            lastPollEpochMs = nowMs
        }
        // An exception or null from the fetcher both end the poll with null.
        val xml = runCatching {
            withContext(Dispatchers.IO) { feedFetcher(url) }
        }.getOrNull() ?: return null
        val warnings = parseSevereWeatherItems(xml, stateCode)
        // Return only the first warning not reported before.
        synchronized(lock) {
            // Only one warning is returned per poll; other unseen ones remain eligible on later
            // polls if the feed still lists them, and null comes back once all are seen.
            val next = warnings.firstOrNull { !seenWarningIds.contains(it.id) } ?: return null
            seenWarningIds += next.id
            return next
        }
    }

    companion object {
        /**
         * Fifteen minutes, or 900,000 ms.
         */
        const val DEFAULT_POLL_INTERVAL_MS: Long = 15 * 60_000L

        /**
         * Built lazily on the first default fetch and shared by every instance, with 6-second
         * connect and read timeouts.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .build()
        }

        /**
         * The lazy group plus DOT_MATCHES_ALL makes each match stop at the nearest closing tag, so
         * multi-line items are split one by one.
         */
        private val ITEM_REGEX = Regex("<item\\b[^>]*>(.*?)</item>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        private val TITLE_REGEX = Regex("<title\\b[^>]*>(.*?)</title>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        private val DESC_REGEX = Regex("<description\\b[^>]*>(.*?)</description>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        private val PUB_DATE_REGEX = Regex("<pubDate\\b[^>]*>(.*?)</pubDate>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        private val GUID_REGEX = Regex("<guid\\b[^>]*>(.*?)</guid>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        private val LINK_REGEX = Regex("<link\\b[^>]*>(.*?)</link>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        private val HTML_TAG_REGEX = Regex("<[^>]+>")
        private val CDATA_REGEX = Regex("<!\\[CDATA\\[(.*?)\\]\\]>", RegexOption.DOT_MATCHES_ALL)

        private val SEVERE_KEYWORDS = listOf(
            "severe thunderstorm",
            "severe weather",
            "tropical cyclone",
            "moderate flood warning",
            "major flood warning",
            "flash flood warning",
            "damaging wind",
            "heavy rainfall",
            "fire weather warning"
        )

        private val CANCEL_KEYWORDS = listOf(
            "cancellation",
            "cancelled",
            "final warning",
            "minor flood",
            "flood watch"
        )

        /**
         * Coarse lat/lon boxes; for example, (-42.9, 147.3) gives TAS, (-37.8, 145.0) gives VIC,
         * (-27.5, 153.0) gives QLD and (-33.9, 151.2) falls through to NSW. Points outside the
         * outer box give null.
         */
        fun resolveStateCode(lat: Double, lon: Double): String? {
            if (lat !in -45.0..-9.0 || lon !in 110.0..156.0) return null
            if (lat < -39.2 && lon in 143.5..149.0) return "TAS"
            if (lon < 129.0) return "WA"
            if (lon < 138.0 && lat > -26.0) return "NT"
            if (lon < 141.0 && lat <= -26.0) return "SA"
            if (lat > -29.0) return "QLD"
            // Victoria lies south of the Murray and of the line from its source to Cape Howe, so
            // Canberra (-35.3, 149.1) and Wagga Wagga (-35.1, 147.4) stay in NSW.
            if (lat < -34.0 && lon < 144.0 || lat < -36.0 && lon < 148.2 || lat < -37.5 && lon < 150.0) return "VIC"
            return "NSW"
        }

        /**
         * Matching is case-insensitive, ACT shares the NSW feed, and unknown codes give null.
         */
        fun stateFeedUrl(stateCode: String): String? = when (stateCode.uppercase(Locale.US)) {
            "NSW", "ACT" -> "https://www.bom.gov.au/fwo/IDZ00054.warnings_nsw.xml"
            "QLD" -> "https://www.bom.gov.au/fwo/IDZ00056.warnings_qld.xml"
            "SA" -> "https://www.bom.gov.au/fwo/IDZ00057.warnings_sa.xml"
            "WA" -> "https://www.bom.gov.au/fwo/IDZ00060.warnings_wa.xml"
            "TAS" -> "https://www.bom.gov.au/fwo/IDZ00058.warnings_tas.xml"
            "VIC" -> "https://www.bom.gov.au/fwo/IDZ00059.warnings_vic.xml"
            "NT" -> "https://www.bom.gov.au/fwo/IDZ00055.warnings_nt.xml"
            else -> null
        }

        fun parseSevereWeatherItems(xml: String, stateCode: String): List<ActiveStormWarning> {
            if (xml.isBlank()) return emptyList()
            val items = ITEM_REGEX.findAll(xml).map { it.groupValues[1] }.toList()
            val results = mutableListOf<ActiveStormWarning>()

            for (item in items) {
                val title = cleanXmlText(TITLE_REGEX.find(item)?.groupValues?.get(1).orEmpty())
                if (title.isBlank()) continue
                val titleLower = title.lowercase(Locale.ROOT)
                // Cancellation words are checked first, so a title naming both a cancellation and
                // a severe thunderstorm is dropped.
                if (CANCEL_KEYWORDS.any { titleLower.contains(it) }) continue
                if (SEVERE_KEYWORDS.none { titleLower.contains(it) }) continue

                val link = cleanXmlText(LINK_REGEX.find(item)?.groupValues?.get(1).orEmpty())
                val rawDescription = cleanXmlText(DESC_REGEX.find(item)?.groupValues?.get(1).orEmpty())
                // Runs after entity decoding, so escaped markup becomes real tags that are then
                // stripped to spaces, and whitespace runs collapse to one space.
                val description = rawDescription
                    .replace(HTML_TAG_REGEX, " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                val pubDate = cleanXmlText(PUB_DATE_REGEX.find(item)?.groupValues?.get(1).orEmpty())
                // The ID falls back from guid to link to the state code plus the lowercased title,
                // for example "QLD_severe thunderstorm warning".
                val guid = cleanXmlText(GUID_REGEX.find(item)?.groupValues?.get(1).orEmpty())
                    .ifBlank { link }
                    .ifBlank { "${stateCode}_${titleLower}" }

                results.add(
                    ActiveStormWarning(
                        id = guid,
                        stateCode = stateCode,
                        title = title,
                        description = description,
                        pubDate = pubDate,
                        linkUrl = link
                    )
                )
            }
            return results
        }

        private fun cleanXmlText(raw: String): String {
            // Only the first CDATA section is used when present; otherwise the raw text has five
            // entities decoded and is trimmed.
            val cData = CDATA_REGEX.find(raw)?.groupValues?.get(1) ?: raw
            return cData
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .trim()
        }

        /**
         * A non-success status or any thrown exception gives null; use closes the response after
         * the body is read.
         */
        private fun defaultFetchXml(url: String): String? {
            return runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "HitchNav/2.0 (Offline Australian Touring Companion)")
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return null
                    response.body?.string()
                }
            }.getOrNull()
        }
    }
}
