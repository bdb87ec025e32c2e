/*
 * Provides one lazily built HTTP client with timeouts in seconds, and derives variants with custom
 * millisecond timeouts from it.
 */
package studio.calvaro.hitchnav.core.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Shared [OkHttpClient] with conservative default timeouts.
 */
internal object HitchHttpClient {
    val shared: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Builds from shared through newBuilder, so each variant reuses its connection pool and
     * dispatcher. writeMs defaults to readMs.
     */
    fun withTimeouts(connectMs: Long, readMs: Long, writeMs: Long = readMs): OkHttpClient =
        shared.newBuilder()
            .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
            .readTimeout(readMs, TimeUnit.MILLISECONDS)
            .writeTimeout(writeMs, TimeUnit.MILLISECONDS)
            .build()
}
