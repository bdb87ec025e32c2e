/*
 * Parses the leading bytes of a PMTiles archive into a TileMetadata summary and decides whether
 * the package is stale. inspect reads at most the first 512 KiB once and decodes fixed-offset
 * header fields from that buffer. It then searches the metadata block for a build timestamp, but
 * only when the block lies wholly inside the buffer. When no timestamp parses, the file's
 * modification time is used instead, and age is measured against nowMs.
 */
package studio.calvaro.hitchnav.core.data

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

/**
 * Reads a PMTiles file header and its metadata block.
 */
object TileMetadataReader {

    // An offline package is considered STALE if age_days exceeds this value
    const val DEFAULT_MAX_AGE_DAYS = 30.0

    // Read portion of the file header
    private const val HEADER_BUFFER_SIZE = 512 * 1024 

    /**
     * Throws IllegalArgumentException for a missing file, a file under 127 bytes or a wrong magic
     * string; metadata problems never throw and only fall back to the file time.
     */
    fun inspect(file: File, maxAgeDays: Double = DEFAULT_MAX_AGE_DAYS, nowMs: Long = System.currentTimeMillis()): TileMetadata {
        if (!file.exists()) throw IllegalArgumentException("PMTiles file does not exist: ${file.absolutePath}")
        val fileSize = file.length()
        if (fileSize < 127) throw IllegalArgumentException("File too small to be a PMTiles archive: $fileSize bytes")

        // The read is capped at HEADER_BUFFER_SIZE, so a 2 MB file reads 524,288 bytes and a
        // 300-byte file reads all 300.
        val readSize = fileSize.coerceAtMost(HEADER_BUFFER_SIZE.toLong()).toInt()
        val buffer = ByteArray(readSize)
        RandomAccessFile(file, "r").use { raf ->
            raf.readFully(buffer, 0, readSize)
        }

        // The header reads below follow the PMTiles v3 layout. The relative ones move the position
        // forward, so their order matters; the zoom and tile type bytes are read at their offsets.
        val bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)

        val magicBytes = ByteArray(7)
        bb.get(magicBytes)
        val magicStr = String(magicBytes, Charsets.US_ASCII)
        if (magicStr != "PMTiles") throw IllegalArgumentException("Invalid PMTiles magic string: $magicStr")

        val spec = (bb.get().toInt() and 0xFF)

        bb.position(24)
        val metadataOffset = bb.long
        val metadataLength = bb.long

        bb.position(97)
        val internalCompression = (bb.get().toInt() and 0xFF)
        val tileCompression = (bb.get().toInt() and 0xFF)

        // Coordinates are integers scaled by ten million, so 1515000000 becomes 151.5.
        bb.position(102)
        val minLon = bb.int / 1e7
        val minLat = bb.int / 1e7
        val maxLon = bb.int / 1e7
        val maxLat = bb.int / 1e7

        val minZoom = (bb.get(100).toInt() and 0xFF)
        val maxZoom = (bb.get(101).toInt() and 0xFF)
        val centerZoom = (bb.get().toInt() and 0xFF)

        val centerLon = bb.int / 1e7
        val centerLat = bb.int / 1e7

        val tileTypeId = (bb.get(99).toInt() and 0xFF)
        val tileType = when (tileTypeId) {
            1 -> "MVT (Vector)"
            2 -> "PNG"
            3 -> "JPEG"
            4 -> "WEBP"
            else -> "UNKNOWN"
        }

        var extractedTimestampMs: Long? = null
        // The block must start after the 127-byte header and end within the bytes already read;
        // otherwise the file time is used.
        if (metadataOffset >= 127 && metadataOffset < buffer.size && metadataLength > 0 && metadataOffset + metadataLength <= buffer.size) {
            // Any failure while reading the metadata leaves the timestamp unset
            runCatching {
                val metaBytes = buffer.copyOfRange(metadataOffset.toInt(), (metadataOffset + metadataLength).toInt())
                // The metadata is tried as gzip first; if that fails, the raw bytes are decoded
                // with the platform default charset.
                val decompressed = runCatching {
                    GZIPInputStream(metaBytes.inputStream()).bufferedReader().use { it.readText() }
                }.getOrElse { String(metaBytes) }

                val patternString = TIMESTAMP_REGEX
                // The first matching key whose value parses as a date wins; values that fail every
                // pattern are skipped.
                val match = patternString.findAll(decompressed).firstNotNullOfOrNull { m ->
                    parseIsoTimestamp(m.groupValues[1])
                }
                extractedTimestampMs = match
            }
        }

        val finalTimestampMs = extractedTimestampMs ?: file.lastModified()
        // A timestamp later than nowMs gives an age of zero.
        val ageMs = (nowMs - finalTimestampMs).coerceAtLeast(0)
        val ageDays = ageMs.toDouble() / (1000.0 * 60.0 * 60.0 * 24.0)
        val isStale = ageDays > maxAgeDays

        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        // The size in MB is rounded to two decimals, so 5,242,880 bytes gives 5.00.
        return TileMetadata(
            fileSizeBytes = fileSize,
            fileSizeMb = String.format(Locale.US, "%.2f", fileSize.toDouble() / (1024.0 * 1024.0)).toDouble(),
            specVersion = spec,
            tileType = tileType,
            minLon = minLon,
            minLat = minLat,
            maxLon = maxLon,
            maxLat = maxLat,
            minZoom = minZoom,
            maxZoom = maxZoom,
            centerZoom = centerZoom,
            centerLon = centerLon,
            centerLat = centerLat,
            buildTimestampEpochMs = finalTimestampMs,
            buildTimestampIso = sdf.format(Date(finalTimestampMs)),
            tileAgeDays = ageDays,
            isStale = isStale
        )
    }

    /**
     * Captures only quoted string values of the listed keys.
     */
    private val TIMESTAMP_REGEX =
        Regex("\"(?:build_timestamp|build_date|created_at|mtime|version)\"\\s*:\\s*\"([^\"]+)\"")

    private fun parseIsoTimestamp(isoStr: String): Long? {
        // The longer patterns come first because parse accepts a matching prefix, so a date-only
        // pattern tried first would cut a full timestamp down to midnight.
        val variants = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd",
            "yyyy.MM.dd",
            "yyyyMMdd"
        )
        for (pattern in variants) {
            // A parse failure becomes null through runCatching, so the next pattern is tried.
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(isoStr)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }
}
