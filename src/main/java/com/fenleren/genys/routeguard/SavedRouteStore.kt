/*
 * Keeps named multi-stop route presets in a CSV file in the app's private files directory, one row
 * per preset. readAll parses and filters the rows into presets, newest first. savePreset and
 * delete each read the full list, change it in memory and hand it to persist, which rewrites the
 * whole file and then calls HomeSurfaceSync.refresh. No state is kept between calls, so every
 * operation works from what is currently on disk.
 */
package com.fenleren.genys.routeguard

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SavedRouteStore {
    private const val HEADER = "id,name,stops,created_at"
    private const val FILE_NAME = "routeguard_presets.csv"
    /**
     * The fixed-width, largest-unit-first pattern makes text order match time order, which the
     * sortedByDescending calls on createdAt rely on.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun readAll(context: android.content.Context): List<SavedRoutePreset> =
        runCatching {
            dataLines(file(context), HEADER)
                .mapNotNull { line ->
                    val cells = CsvUtil.parseLine(line)
                    // Rows with a blank id or name, or whose stops decode to an empty list, are
                    // dropped one by one rather than failing the whole read.
                    SavedRoutePreset(
                        id = cells.getOrNull(0).orEmpty().trim(),
                        name = cells.getOrNull(1).orEmpty().trim(),
                        stops = RouteCollectionsCodec.decodeStops(cells.getOrNull(2).orEmpty()),
                        createdAt = cells.getOrNull(3).orEmpty()
                    ).takeIf { it.id.isNotBlank() && it.name.isNotBlank() && it.stops.isNotEmpty() }
                }
                .sortedByDescending { it.createdAt }
        }.getOrDefault(emptyList())

    /**
     * Parses the whole file on each call.
     */
    fun count(context: android.content.Context): Int = readAll(context).size

    fun savePreset(
        context: android.content.Context,
        name: String,
        stops: List<String>
    ): SavedRoutePreset? {
        // Example: [" A ", "", "A", "B"] becomes ["A", "B"]; only the first 10 distinct stops are
        // kept.
        val normalizedStops = stops
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(10)
        if (normalizedStops.isEmpty()) return null

        val normalizedName = name.trim().ifBlank { RouteCollectionsCodec.suggestedPresetName(normalizedStops) }
        val existing = readAll(context).toMutableList()
        // Names are compared after normalizeForKey, so saving under a name with the same key as an
        // existing preset overwrites that preset instead of adding a second one.
        val existingIndex = existing.indexOfFirst {
            TextUtil.normalizeForKey(it.name) == TextUtil.normalizeForKey(normalizedName)
        }
        // A replaced preset keeps its id but gets a fresh timestamp, so it moves to the top once
        // sorted.
        val preset = SavedRoutePreset(
            id = if (existingIndex >= 0) existing[existingIndex].id else "preset_${System.currentTimeMillis()}",
            name = normalizedName,
            stops = normalizedStops,
            createdAt = sdf.format(Date())
        )

        if (existingIndex >= 0) {
            existing[existingIndex] = preset
        } else {
            existing.add(0, preset)
        }

        // Callers get null both when no stops survive normalization and when the write fails.
        return if (persist(context, existing)) preset else null
    }

    fun delete(context: android.content.Context, id: String): Boolean {
        val current = readAll(context).toMutableList()
        // An unknown id returns false without touching the file.
        val removed = current.removeAll { it.id == id }
        if (!removed) return false
        return persist(context, current)
    }

    fun formatForList(item: SavedRoutePreset): String {
        val stopCount = if (item.stops.size == 1) "1 oprire" else "${item.stops.size} opriri"
        return "${item.name}  •  $stopCount"
    }

    private fun persist(context: android.content.Context, presets: List<SavedRoutePreset>): Boolean = runCatching {
        // The file is rebuilt from the header every time, so the list passed in replaces
        // everything on disk.
        val body = buildString {
            append(HEADER)
            append('\n')
            presets
                .sortedByDescending { it.createdAt }
                .forEach { preset ->
                    append(
                        RouteCollectionsCodec.writeCsvRow(
                            listOf(
                                preset.id,
                                preset.name,
                                RouteCollectionsCodec.encodeStops(preset.stops),
                                preset.createdAt
                            )
                        )
                    )
                    append('\n')
                }
        }
        file(context).writeText(body)
        // Runs only after the write succeeded; an exception here still makes persist return false
        // although the file is already written.
        HomeSurfaceSync.refresh(context)
        true
    }.getOrDefault(false)

    private fun file(context: android.content.Context): File = File(context.filesDir, FILE_NAME)
}
