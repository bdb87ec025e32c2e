/*
 * Performs a GET, optionally made conditional on an ETag through ifNoneMatch.
 */
package studio.calvaro.hitchnav.core.data

import java.io.IOException

fun interface WeatherHttpTransport {
    @Throws(IOException::class)
    fun get(
        url: String,
        ifNoneMatch: String?,
    ): WeatherHttpResponse
}
