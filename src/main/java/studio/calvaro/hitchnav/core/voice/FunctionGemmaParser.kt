/*
 * Turns a function-call argument string into nested maps, lists, strings, booleans, longs, doubles
 * and nulls. All methods share one cursor i. parseObjectMembers expects the cursor inside an
 * object and stops at '}' without consuming it, which parseValue's brace branch then skips.
 * parseValue dispatches on the next character, and each sub-parser moves i past what it read.
 */
package studio.calvaro.hitchnav.core.voice

import java.util.Locale

/**
 * Parses FunctionGemma / Gemma function-call object notation.
 *
 * Supports unquoted keys (`destination:"Juelich"`), `<escape>...<escape>` string wrappers,
 * nested objects/arrays, and numeric/boolean scalars — shapes that strict JSON rejects.
 */
internal class FunctionGemmaParser(private val text: String) {
    /**
     * The parser is single-use because this cursor is never reset.
     */
    private var i = 0
    private val len = text.length

    fun parseObjectMembers(): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>()
        while (i < len) {
            skipWsAndCommas()
            if (i >= len || text[i] == '}') break
            val keyStart = i
            // The key runs to the first ':', ',' or '}', so `destination:"Juelich"` yields the key
            // destination once quotes are trimmed.
            while (i < len && text[i] != ':' && text[i] != ',' && text[i] != '}') i++
            val key = text.substring(keyStart, i).trim().trim('"', '\'')
            if (i < len && text[i] == ':') {
                i++
                skipWs()
                if (key.isNotEmpty()) {
                    out[key] = parseValue()
                }
                skipWs()
                if (i < len && text[i] == ',') i++
                continue
            }
            // A key with no ':' is dropped, and a ',' left here is consumed by skipWsAndCommas on
            // the next pass.
            if (i < len && text[i] == '}') break
        }
        return out
    }

    private fun parseValue(): Any? {
        skipWs()
        if (i >= len) return null
        return when {
            // This check comes first so that wrapped strings keep their quotes and commas
            // verbatim.
            text.startsWith("<escape>", i) -> parseEscapedString()
            text[i] == '"' -> parseQuotedString()
            text[i] == '[' -> parseArray()
            text[i] == '{' -> {
                i++
                val map = parseObjectMembers()
                skipWs()
                if (i < len && text[i] == '}') i++
                map
            }
            else -> parseScalar()
        }
    }

    private fun parseEscapedString(): String {
        i += "<escape>".length
        // An unclosed wrapper takes the rest of the text.
        val end = text.indexOf("<escape>", i)
        return if (end >= 0) {
            text.substring(i, end).also { i = end + "<escape>".length }
        } else {
            text.substring(i).also { i = len }
        }
    }

    private fun parseQuotedString(): String {
        i++
        val sb = StringBuilder()
        while (i < len && text[i] != '"') {
            // A lone trailing backslash is kept as a literal, and unknown escapes such as \q yield
            // just q.
            if (text[i] == '\\' && i + 1 < len) {
                i++
                when (text[i]) {
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    '\\' -> sb.append('\\')
                    '"' -> sb.append('"')
                    else -> sb.append(text[i])
                }
                i++
            } else {
                sb.append(text[i])
                i++
            }
        }
        if (i < len && text[i] == '"') i++
        return sb.toString()
    }

    private fun parseArray(): List<Any?> {
        i++
        val items = mutableListOf<Any?>()
        while (i < len) {
            skipWs()
            if (i >= len) break
            if (text[i] == ']') {
                i++
                break
            }
            if (text[i] == '}') break
            // Stray commas are skipped, so [a,,b] yields two items.
            if (text[i] == ',') {
                i++
                continue
            }
            items += parseValue()
            skipWs()
            if (i < len && text[i] == ',') i++
        }
        return items
    }

    private fun parseScalar(): Any? {
        val start = i
        // Scalars run to the next ',', ']' or '}' and are then trimmed, e.g. `speed: 50 }` gives
        // 50L.
        while (i < len && text[i] !in charArrayOf(',', ']', '}')) i++
        val raw = text.substring(start, i).trim()
        return when (raw.lowercase(Locale.ROOT)) {
            "true" -> true
            "false" -> false
            "null", "" -> null
            else -> raw.toLongOrNull() ?: raw.toDoubleOrNull() ?: raw
        }
    }

    private fun skipWs() {
        while (i < len && text[i].isWhitespace()) i++
    }

    private fun skipWsAndCommas() {
        while (i < len && (text[i].isWhitespace() || text[i] == ',')) i++
    }
}
