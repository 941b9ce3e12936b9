/*
 * Keeps a CSV log of route launches in the app's private files directory, appending one row per
 * launch and reading rows back for display. Before each append the file is created with the
 * eleven-column header, or rewritten into that layout if it starts with the eight- or five-column
 * header. Readers find columns by header name and fall back to fixed positions, so files that were
 * never migrated still parse. Append and clear also ask the widget provider to refresh. Errors are
 * swallowed by runCatching, so callers get empty results or false instead of exceptions.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RouteLogger {

    private const val FILE_NAME = "routeguard_log.csv"

    /**
     * Current header. Append and both migrations write values in exactly this order, so the row
     * arrays must change together with it.
     */
    private const val HEADER_V3 =
        "timestamp,incoming_uri,source,raw_destination,clean_destination,confidence,lat,lng,pin_url,launched_uri,status"

    // v2 header (no raw_destination/source/confidence)
    private const val HEADER_V2 =
        "timestamp,incoming_uri,destination,lat,lng,pin_url,launched_uri,status"

    // legacy header (v1)
    private const val OLD_HEADER =
        "timestamp,incoming_uri,destination,launched_uri,status"

    /**
     * Seconds-precision local time; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Row as read back; confidence, lat and lng are null when the cell is blank or is not a
     * number.
     */
    data class LogEntry(
        val timestamp: String,
        val incomingUri: String,
        val source: String,
        val rawDestination: String,
        val destination: String,
        val confidence: Int?,
        val lat: Double?,
        val lng: Double?,
        val pinUrl: String,
        val launchedUri: String,
        val status: String,
    )

    /**
     * A value is quoted only if it holds a comma, quote or line break, and inner quotes are
     * doubled, so a"b,c becomes "a""b,c" while abc stays unquoted.
     */
    private fun csvEscape(s: String): String {
        val needsQuotes = s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")
        val v = s.replace("\"", "\"\"")
        return if (needsQuotes) "\"$v\"" else v
    }

    fun logFile(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Decides by the exact first line: a missing file gets a fresh header, v3 is left alone, v2
     * and v1 are rewritten, and any other first line, including an empty file, leaves the file
     * untouched so new rows go beneath it.
     */
    private fun ensureHeaderAndMigrateIfNeeded(file: File) {
        if (!file.exists()) {
            file.writeText(HEADER_V3 + "\n")
            return
        }

        // A read failure gives an empty string, which matches no header.
        val firstLine = runCatching {
            file.bufferedReader().use { it.readLine() ?: "" }.trim()
        }.getOrElse { "" }

        if (firstLine == HEADER_V3) return

        if (firstLine == HEADER_V2) {
            migrateV2toV3(file)
            return
        }

        if (firstLine != OLD_HEADER) return

        migrateV1toV3(file)
    }

    /**
     * Rebuilds the whole file from v1 columns timestamp, incoming_uri, destination, launched_uri
     * and status. Source and confidence stay empty, both destination columns get the old
     * destination, and lat, lng and pin URL are derived from the destination text by GeoUtil. An
     * exception before writeText leaves the file unchanged.
     */
    private fun migrateV1toV3(file: File) {
        runCatching {
            val lines = file.readLines()
            val normalized = lines.map { it.trimEnd('\r', '\n') }

            val sb = StringBuilder()
            sb.append(HEADER_V3).append('\n')

            normalized.drop(1).forEach { line ->
                if (line.isBlank()) return@forEach
                val c = CsvUtil.parseLine(line)

                val ts = c.getOrNull(0).orEmpty()
                val incomingUri = c.getOrNull(1).orEmpty()
                val destination = c.getOrNull(2).orEmpty()
                val launchedUri = c.getOrNull(3).orEmpty()
                val status = c.getOrNull(4).orEmpty()

                val src = ""
                val rawDst = destination
                val cleanDst = destination
                val conf = ""

                val latLng = GeoUtil.extractLatLng(destination)
                val pinUrl = GeoUtil.buildPinUrl(destination, latLng)
                val latS = latLng?.first?.toString().orEmpty()
                val lngS = latLng?.second?.toString().orEmpty()

                val newRow = arrayOf(
                    ts,
                    incomingUri,
                    src,
                    rawDst,
                    cleanDst,
                    conf,
                    latS,
                    lngS,
                    pinUrl,
                    launchedUri,
                    status
                ).joinToString(",") { csvEscape(it) }

                sb.append(newRow).append('\n')
            }

            file.writeText(sb.toString())
        }
    }

    /**
     * v2 rows already hold lat, lng and pin URL at indexes 3 to 5, so these are copied; only a
     * blank pin URL is rebuilt from the destination.
     */
    private fun migrateV2toV3(file: File) {
        runCatching {
            val lines = file.readLines()
            val normalized = lines.map { it.trimEnd('\r', '\n') }

            val sb = StringBuilder()
            sb.append(HEADER_V3).append('\n')

            normalized.drop(1).forEach { line ->
                if (line.isBlank()) return@forEach
                val c = CsvUtil.parseLine(line)

                val ts = c.getOrNull(0).orEmpty()
                val incomingUri = c.getOrNull(1).orEmpty()
                val destination = c.getOrNull(2).orEmpty()
                val latS = c.getOrNull(3).orEmpty()
                val lngS = c.getOrNull(4).orEmpty()
                val pinUrl = c.getOrNull(5).orEmpty().ifBlank { GeoUtil.buildPinUrl(destination) }
                val launchedUri = c.getOrNull(6).orEmpty()
                val status = c.getOrNull(7).orEmpty()

                val src = ""
                val rawDst = destination
                val cleanDst = destination
                val conf = ""

                val newRow = arrayOf(
                    ts,
                    incomingUri,
                    src,
                    rawDst,
                    cleanDst,
                    conf,
                    latS,
                    lngS,
                    pinUrl,
                    launchedUri,
                    status
                ).joinToString(",") { csvEscape(it) }

                sb.append(newRow).append('\n')
            }

            file.writeText(sb.toString())
        }
    }

    /**
     * Migrates if needed, then appends one escaped row stamped with the current time; a null lat
     * or lng becomes an empty cell. Any exception, from migration, writing or widget refresh, is
     * dropped silently.
     */
    fun append(
        context: Context,
        incomingUri: String,
        source: String,
        rawDestination: String,
        cleanDestination: String,
        confidencePct: Int,
        lat: Double?,
        lng: Double?,
        pinUrl: String,
        launchedUri: String,
        status: String,
    ) {
        runCatching {
            val file = logFile(context)
            ensureHeaderAndMigrateIfNeeded(file)

            val ts = sdf.format(Date())
            val latS = lat?.toString() ?: ""
            val lngS = lng?.toString() ?: ""
            val confS = confidencePct.toString()

            val row = arrayOf(
                ts,
                incomingUri,
                source,
                rawDestination,
                cleanDestination,
                confS,
                latS,
                lngS,
                pinUrl,
                launchedUri,
                status
            ).joinToString(",") { csvEscape(it) }

            file.appendText(row + "\n", Charsets.UTF_8)
            // Refresh comes after the write so widgets read the new row.
            RouteGuardWidgetProvider.refreshAll(context)
        }
    }

    /** Clears all log entries by deleting the underlying CSV file. */
    fun clear(context: Context): Boolean {
        return runCatching {
            val file = logFile(context)
            // A missing file counts as already cleared and still refreshes the widgets.
            val ok = if (file.exists()) file.delete() else true
            if (ok) {
                RouteGuardWidgetProvider.refreshAll(context)
            }
            ok
        }.getOrElse { false }
    }

    /** Reads up to [limit] of the newest entries from the log. */
    fun readEntries(context: Context, limit: Int = 200): List<LogEntry> = runCatching {
        val file = logFile(context)
        // runCatching is inline, so this return leaves readEntries directly.
        if (!file.exists()) return emptyList()

        val lines = file.readLines()
        val normalized = lines.map { it.trimEnd('\r', '\n') }
        val data = normalized.filter { it.isNotBlank() }
        // After blank lines go, a header alone, or nothing, means there are no entries.
        if (data.size <= 1) return emptyList()

        val header = CsvUtil.parseLine(data[0])
        val idx = header.mapIndexed { i, name -> name.trim() to i }.toMap()

        // Prefers the column named in the header and falls back to the fixed index when the name
        // is absent or the row is too short. For a five-column v1 row, "lat" is absent and index 6
        // is past the end, so it reads as an empty string.
        fun get(c: List<String>, name: String, fallbackIndex: Int): String {
            val i = idx[name] ?: -1
            return when {
                i in c.indices -> c[i]
                fallbackIndex in c.indices -> c[fallbackIndex]
                else -> ""
            }
        }

        val out = mutableListOf<LogEntry>()
        // Keeps the last limit data rows in file order, oldest first.
        for (line in data.drop(1).takeLast(limit)) {
            val c = CsvUtil.parseLine(line)

            val ts = get(c, "timestamp", 0)
            val incomingUri = get(c, "incoming_uri", 1)
            val source = get(c, "source", 2)
            val rawDestination = get(c, "raw_destination", 3)
            // v1/v2 files name this column "destination". v3 files have no such column and hold
            // the source at index 2, so a blank clean destination stays blank.
            val destination = get(c, "clean_destination", 4).ifBlank { get(c, "destination", -1) }
            val confidenceS = get(c, "confidence", 5)

            val latS = get(c, "lat", 6)
            val lngS = get(c, "lng", 7)

            val pinUrlCol = get(c, "pin_url", 8)
            // Rows with an empty pin_url cell get one built from the destination.
            val pinUrl = pinUrlCol.ifBlank { GeoUtil.buildPinUrl(destination) }

            // The second lookup tries indexes 6 and 7, the v2 positions, when the named column and
            // the v3 position both give blank.
            val launchedUri = get(c, "launched_uri", 9).ifBlank { get(c, "launched_uri", 6) }
            val status = get(c, "status", 10).ifBlank { get(c, "status", 7) }

            // If lat or lng fail to parse here, the entry below retries indexes 3 and 4, the v2
            // positions.
            val lat = latS.toDoubleOrNull()
            val lng = lngS.toDoubleOrNull()
            val conf = confidenceS.toIntOrNull()

            out.add(
                LogEntry(
                    timestamp = ts,
                    incomingUri = incomingUri,
                    source = source,
                    rawDestination = rawDestination.ifBlank { destination },
                    destination = destination,
                    confidence = conf,
                    lat = lat ?: get(c, "lat", 3).toDoubleOrNull(),
                    lng = lng ?: get(c, "lng", 4).toDoubleOrNull(),
                    pinUrl = pinUrl,
                    launchedUri = launchedUri,
                    status = status
                )
            )
        }
        // Any read or parse failure yields an empty list rather than a partial one.
        out
    }.getOrElse { emptyList() }

    /**
     * Returns up to [limit] (default 9) unique destinations taken from the most
     * recent log entries, in chronological order.
     */
    fun readLastDestinations(context: Context, limit: Int = 9): List<String> {
        // Use readEntries (already resilient to header changes)
        val entries = readEntries(context, limit = 200)
        // Only the newest 200 rows are scanned, so fewer than limit destinations may come back.
        if (entries.isEmpty()) return emptyList()

        val out = ArrayList<String>(limit)
        val seen = HashSet<String>()
        // Walks newest-first and keeps the first spelling seen per case-insensitive key. For
        // entries Paris, paris, Rome (oldest to newest) the walk keeps Rome and paris, skips
        // Paris, and the reversal below returns [paris, Rome].
        for (e in entries.asReversed()) {
            val dest = e.destination.trim()
            if (dest.isBlank()) continue
            val key = dest.lowercase(Locale.US)
            if (seen.add(key)) {
                out.add(dest)
                if (out.size >= limit) break
            }
        }
        return out.reversed()
    }

    /**
     * Reads last [limit] newest-first pin_url entries (unique).
     */
    fun readLastPinUrls(context: Context, limit: Int = 30): List<String> {
        // Scans the newest 400 rows; unlike readLastDestinations, the result stays newest-first
        // and duplicates are matched on the exact string, case included.
        val entries = readEntries(context, limit = 400)
        if (entries.isEmpty()) return emptyList()

        val out = ArrayList<String>(limit)
        val seen = HashSet<String>()
        for (e in entries.asReversed()) {
            val pin = e.pinUrl.trim().ifBlank { GeoUtil.buildPinUrl(e.destination) }
            if (pin.isBlank()) continue
            if (seen.add(pin)) {
                out.add(pin)
                if (out.size >= limit) break
            }
        }
        return out
    }

    /**
     * Returns raw file text, cut to its last maxChars characters, so it may begin mid-row; a
     * missing file or read error gives an empty string.
     */
    fun readTail(context: Context, maxChars: Int = 8000): String = runCatching {
        val file = logFile(context)
        if (!file.exists()) return ""
        val content = file.readText()
        if (content.length > maxChars) content.takeLast(maxChars) else content
    }.getOrElse { "" }
}
