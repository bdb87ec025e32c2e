/*
 * Keeps the most recent diagnostic events in a shared, lock-guarded ring buffer of at most 25
 * entries. record trims and caps its input and evicts the oldest entry when the buffer is full.
 * snapshot and snapshotJson read a copy taken under the same lock.
 */
package studio.calvaro.hitchnav.core.data

import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object BetaDiagnosticLog {
    const val MAX_ENTRIES = 25
    private val lock = Any()
    private val buffer = ArrayDeque<BetaDiagnosticEvent>(MAX_ENTRIES)

    fun record(tag: String, message: String, timestampMs: Long = System.currentTimeMillis()) {
        // Tags are capped at 32 characters and blank ones become APP; messages are capped at 200
        // characters, and empty ones are dropped.
        val safeTag = tag.trim().take(32).let { if (it.isBlank()) "APP" else it }
        val safeMessage = message.trim().take(200)
        if (safeMessage.isEmpty()) return
        synchronized(lock) {
            if (buffer.size >= MAX_ENTRIES) buffer.removeFirst()
            buffer.addLast(BetaDiagnosticEvent(timestampMs, safeTag, safeMessage))
        }
    }

    fun snapshot(): List<BetaDiagnosticEvent> {
        return synchronized(lock) { buffer.toList() }
    }

    fun snapshotJson(): String {
        val list = snapshot()
        val arr = JSONArray()
        list.forEach { event ->
            arr.put(
                JSONObject()
                    .put("ts", event.timestampMs)
                    .put("tag", event.tag)
                    .put("msg", event.message)
            )
        }
        return arr.toString()
    }

    fun clear() {
        synchronized(lock) { buffer.clear() }
    }
}
