/*
 * Turns a flat JSON object whose keys and values are all strings into an insertion-ordered map,
 * and throws IllegalArgumentException for any other shape. The three functions share one mutable
 * index held in a Ref.IntRef. Each helper reads from that cursor and advances it, so every call
 * starts exactly where the previous one stopped. The main function walks brace, key, colon, value,
 * then a comma or the closing brace, and after the closing brace only whitespace may remain.
 */
package studio.calvaro.hitchnav.core.voice

import kotlin.jvm.internal.Ref

/**
 * Minimal parser for a flat JSON object whose keys and values are all strings, e.g.
 * {"km/h":"kilometres per hour"}.
 */
fun parseFlatJsonObject(json: String): Map<String, String> {
    // A LinkedHashMap keeps keys in first-seen order; a repeated key overwrites its value but
    // keeps its original position.
    val result = LinkedHashMap<String, String>()
    val cursor = Ref.IntRef()
    val length = json.length
    // Skip a leading byte order mark.
    if (cursor.element < length && json[cursor.element] == '\uFEFF') {
        cursor.element += 1
    }
    skipWhitespace(length, json, cursor)

    if (cursor.element >= length || json[cursor.element] != '{') {
        throw IllegalArgumentException("Expected JSON object starting with '{'")
    }
    cursor.element += 1

    skipWhitespace(length, json, cursor)
    // An empty object needs its own branch because the loop below always expects a quoted key
    // first, so "{ }" would otherwise fail in parseString.
    if (cursor.element < length && json[cursor.element] == '}') {
        cursor.element += 1
        skipWhitespace(length, json, cursor)
        if (cursor.element != length) {
            throw IllegalArgumentException("Unexpected trailing characters at index ${cursor.element}")
        }
        return result
    }

    while (true) {
        skipWhitespace(length, json, cursor)
        val key = parseString(length, json, cursor)

        skipWhitespace(length, json, cursor)
        if (cursor.element >= length || json[cursor.element] != ':') {
            throw IllegalArgumentException("Expected ':' after key '$key' at index ${cursor.element}")
        }
        cursor.element += 1

        skipWhitespace(length, json, cursor)
        val value = parseString(length, json, cursor)
        result[key] = value

        skipWhitespace(length, json, cursor)
        if (cursor.element >= length) {
            throw IllegalArgumentException("Unexpected end of JSON object")
        }

        // The post-increment consumes the separator, which is why the error index subtracts one to
        // point back at it. A trailing comma such as {"a":"b",} passes here and then fails in
        // parseString on the '}'.
        when (json[cursor.element++]) {
            ',' -> Unit
            '}' -> {
                skipWhitespace(length, json, cursor)
                if (cursor.element != length) {
                    throw IllegalArgumentException("Unexpected trailing characters at index ${cursor.element}")
                }
                return result
            }
            else -> throw IllegalArgumentException("Expected ',' or '}' at index ${cursor.element - 1}")
        }
    }
}

private fun skipWhitespace(length: Int, json: String, cursor: Ref.IntRef) {
    while (cursor.element < length && json[cursor.element].isWhitespace()) {
        cursor.element += 1
    }
}

private fun parseString(length: Int, json: String, cursor: Ref.IntRef): String {
    if (cursor.element >= length || json[cursor.element] != '"') {
        throw IllegalArgumentException("Expected '\"' at index ${cursor.element}")
    }
    cursor.element += 1

    val output = StringBuilder()
    // Reaching the end of input without an unescaped closing quote falls through to the
    // unterminated-string error below.
    while (cursor.element < length) {
        val ch = json[cursor.element++]
        when (ch) {
            '"' -> return output.toString()
            '\\' -> {
                if (cursor.element >= length) {
                    throw IllegalArgumentException("Unterminated escape sequence at end of JSON")
                }
                when (val escaped = json[cursor.element++]) {
                    '"' -> output.append('"')
                    '\\' -> output.append('\\')
                    '/' -> output.append('/')
                    'b' -> output.append('\b')
                    'f' -> output.append('\u000C')
                    'n' -> output.append('\n')
                    'r' -> output.append('\r')
                    't' -> output.append('\t')
                    'u' -> {
                        if (cursor.element + 4 > length) {
                            throw IllegalArgumentException("Invalid unicode escape at index ${cursor.element}")
                        }
                        val hex = json.substring(cursor.element, cursor.element + 4)
                        val codePoint = hex.toIntOrNull(radix = 16)
                            ?: throw IllegalArgumentException("Invalid hex unicode escape: $hex")
                        output.append(codePoint.toChar())
                        cursor.element += 4
                    }
                    else -> throw IllegalArgumentException("Unsupported JSON escape '\\$escaped' at index ${cursor.element - 1}")
                }
            }
            else -> output.append(ch)
        }
    }

    throw IllegalArgumentException("Unterminated JSON string")
}
