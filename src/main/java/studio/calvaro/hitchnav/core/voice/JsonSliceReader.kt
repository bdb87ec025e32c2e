/*
 * Parses a JSON text that must be an array of objects, returning each object's parsed fields plus
 * the exact source text of every field whose value is itself an object. One cursor, index, is
 * shared by all the read methods: each starts on the current character, consumes one value and
 * leaves index just past it. The cursor is never reset, so an instance parses once. Malformed
 * input throws IllegalArgumentException.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Minimal JSON walker for the contract JSON. Besides the parsed values of each root-array entry,
 * it captures the raw source text of that entry's child objects.
 */
internal class JsonSliceReader(private val json: String) {
    private var index = 0
    private val length = json.length

    fun readRootArrayWithRaw(): List<RootEntryWithSlices> {
        skipWhitespace()
        require(index < length && json[index] == '[') { "Expected JSON array in the contract JSON" }
        index++
        skipWhitespace()
        val result = mutableListOf<RootEntryWithSlices>()
        // An empty root array returns an empty list without reading any object.
        if (index < length && json[index] == ']') {
            index++
            return result
        }
        while (true) {
            skipWhitespace()
            require(index < length && json[index] == '{') { "Expected object inside the contract JSON array at $index" }
            // A fresh slice map per entry keeps each root object's captured children separate.
            val slices = mutableMapOf<String, String>()
            val fields = readObject(slices)
            result += RootEntryWithSlices(fields, slices)
            skipWhitespace()
            if (index >= length) throw IllegalArgumentException("Unterminated array in the contract JSON")
            when (json[index++]) {
                ',' -> Unit
                ']' -> return result
                else -> throw IllegalArgumentException("Expected ',' or ']' at $index")
            }
        }
    }

    /**
     * Only the root-level call passes a map, while nested objects read through readValue pass
     * null, so slices are captured one level deep. For example, {"a":{"b":{}},"c":[{}]} records
     * only "a" mapped to {"b":{}}, because objects inside arrays are not captured.
     */
    private fun readObject(captureChildObjectSlices: MutableMap<String, String>? = null): Map<String, Any?> {
        require(index < length && json[index] == '{') { "Expected '{' at $index" }
        index++
        skipWhitespace()
        val map = linkedMapOf<String, Any?>()
        if (index < length && json[index] == '}') {
            index++
            return map
        }
        do {
            skipWhitespace()
            val key = readString()
            skipWhitespace()
            require(index < length && json[index] == ':') { "Expected ':' after '$key' at $index" }
            index++
            skipWhitespace()
            // valueStart sits on the value's first character once whitespace is skipped, and
            // readObject stops just past its closing brace, so the slice runs from { to } with no
            // surrounding whitespace.
            val valueStart = index
            val value = readValue()
            val valueEnd = index
            if (captureChildObjectSlices != null && value is Map<*, *>) {
                captureChildObjectSlices[key] = json.substring(valueStart, valueEnd)
            }
            // A repeated key overwrites both the earlier value and its slice, while the linked map
            // keeps that key's first position.
            map[key] = value
            skipWhitespace()
            if (index >= length) throw IllegalArgumentException("Unterminated object at $index")
            when (json[index++]) {
                ',' -> Unit
                '}' -> return map
                else -> throw IllegalArgumentException("Expected ',' or '}' at $index")
            }
        } while (true)
    }

    /**
     * Reached only when the cursor is on '['; elements may be any value type, including nested
     * arrays, and nested objects carry no slice capture.
     */
    private fun readArray(): List<Any?> {
        index++ // skip '['
        skipWhitespace()
        val list = mutableListOf<Any?>()
        if (index < length && json[index] == ']') {
            index++
            return list
        }
        do {
            skipWhitespace()
            list += readValue()
            skipWhitespace()
            if (index >= length) throw IllegalArgumentException("Unterminated array at $index")
            when (json[index++]) {
                ',' -> Unit
                ']' -> return list
                else -> throw IllegalArgumentException("Expected ',' or ']' at $index")
            }
        } while (true)
    }

    private fun readValue(): Any? {
        skipWhitespace()
        if (index >= length) throw IllegalArgumentException("Unexpected end of JSON")
        return when (json[index]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            else -> readPrimitive()
        }
    }

    private fun readString(): String {
        require(index < length && json[index] == '"') { "Expected '\"' at $index" }
        index++
        val sb = StringBuilder()
        while (true) {
            if (index >= length) throw IllegalArgumentException("Unterminated JSON string")
            val c = json[index++]
            when (c) {
                '"' -> break
                '\\' -> {
                    if (index >= length) throw IllegalArgumentException("Unterminated escape")
                    val e = json[index++]
                    when (e) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            val code = json.substring(index, (index + 4).coerceAtMost(length))
                            val cp = code.toIntOrNull(16) ?: throw IllegalArgumentException("Invalid unicode escape: $code")
                            sb.append(cp.toChar())
                            index += 4
                        }
                        else -> throw IllegalArgumentException("Unsupported escape: \\$e")
                    }
                }
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Reads up to the next comma, closing bracket or ASCII whitespace, then classifies the token.
     * Integers become Long and other numbers Double, so 42 gives 42L and 1e3 gives 1000.0, while a
     * bare word such as yes throws.
     */
    private fun readPrimitive(): Any? {
        val start = index
        while (index < length && json[index] !in charArrayOf(',', '}', ']', ' ', '\t', '\r', '\n')) {
            index++
        }
        val token = json.substring(start, index)
        return when (token) {
            "true" -> true
            "false" -> false
            "null" -> null
            else -> token.toLongOrNull() ?: token.toDoubleOrNull()
                ?: throw IllegalArgumentException("Unexpected token '$token' at $start")
        }
    }

    private fun skipWhitespace() {
        while (index < length && json[index].isWhitespace()) index++
    }
}
