/*
 * Fetches raw bytes from a URL; I/O failures surface as IOException.
 */
package studio.calvaro.hitchnav.core.data

import java.io.IOException

fun interface WeatherBinaryTransport {
    @Throws(IOException::class)
    fun getBytes(url: String): ByteArray?
}
