/*
 * Loads the transmitter list once through the injected loader on the IO dispatcher and caches it
 * only when non-empty. It ranks towers near a position on the Default dispatcher, using the local
 * magnetic declination there. Concurrent first calls share one load through the mutex.
 */
package studio.calvaro.hitchnav.tools.antenna

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FtaTvRepository(
    private val assetLoader: () -> List<TvTransmitter>
) {
    constructor(context: Context) : this({ loadTransmitters(context) })

    @Volatile
    private var cachedTowers: List<TvTransmitter>? = null
    private val loadMutex = Mutex()

    suspend fun allTowers(): List<TvTransmitter> {
        // Lock-free fast path; @Volatile makes a list cached by another coroutine visible here.
        cachedTowers?.let { cached -> return cached }
        return loadMutex.withLock {
            // Checked again under the lock, so coroutines queued behind the first load reuse its
            // result instead of loading a second time.
            cachedTowers?.let { cached -> return@withLock cached }
            val loaded = withContext(Dispatchers.IO) { assetLoader() }
            // An empty result is not cached so a later call can retry loading.
            if (loaded.isNotEmpty()) {
                cachedTowers = loaded
            }
            loaded
        }
    }

    suspend fun nearbyTowers(
        lat: Double,
        lon: Double,
        maxDistanceKm: Double = 150.0,
        limit: Int = 12
    ): List<RankedTvTransmitter> {
        val towers = allTowers()
        val declination = VastDishCalculator.declinationDegrees(lat, lon)
        return withContext(Dispatchers.Default) {
            FtaTvRanker.rankNearby(towers, lat, lon, declination, maxDistanceKm, limit)
        }
    }

    private companion object {
        fun loadTransmitters(context: Context): List<TvTransmitter> {
            // Any failure opening or parsing the asset yields an empty list, which allTowers then
            // leaves uncached.
            return runCatching {
                context.applicationContext.assets.open("tv_transmitters.json")
                    .bufferedReader()
                    .use { FtaTvRanker.parseJson(it.readText()) }
            }.getOrDefault(emptyList())
        }
    }
}
