/*
 * Fetches a URL as text or bytes, reporting failures via IOException.
 */
package studio.calvaro.hitchnav.core.brain

import java.io.IOException

interface SnapshotHttpFetcher {
    @Throws(IOException::class)
    fun fetchText(url: String): String

    @Throws(IOException::class)
    fun fetchBytes(url: String): ByteArray
}
