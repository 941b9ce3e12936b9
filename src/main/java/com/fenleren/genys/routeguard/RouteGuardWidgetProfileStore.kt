/*
 * Keeps saved widget profiles as CSV rows in one file in the app's files directory. readAll parses
 * the rows, skips the header and any row without an id, a name or decodable slots, and returns
 * profiles newest first. saveProfile and delete each read the whole list, change it in memory,
 * then rewrite the full file through persist. Profiles are matched by normalized name, so saving
 * under an existing name replaces that entry and keeps its id. Read failures give an empty list,
 * and write failures give null or false instead of throwing.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RouteGuardWidgetProfileStore {
    private const val FILE_NAME = "routeguard_widget_profiles.csv"
    private const val HEADER = "id,name,title,slots,created_at"
    /**
     * The pattern is zero-padded and year-first, so comparing createdAt strings as text orders
     * them by time, which both descending sorts depend on.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    // Non-blank lines of the file, without the header row if present
    private fun profileLines(file: File, header: String): List<String> {
        if (!file.exists()) return emptyList()
        val lines = file.readLines().map { it.trimEnd('\r', '\n') }.filter { !it.isBlank() }
        if (lines.isEmpty()) return emptyList()
        // Only an exact match on the first line is treated as the header, so a file written
        // without one still parses every row.
        return if (lines.first() == header) lines.drop(1) else lines
    }

    private fun persist(context: Context, entries: List<SavedWidgetProfile>): Boolean {
        return try {
            val builder = StringBuilder()
            builder.append(HEADER)
            builder.append('\n')
            // Rows are written newest first; createdAt is compared as plain text, not as a parsed
            // date.
            entries.sortedByDescending { it.createdAt }.forEach { item ->
                builder.append(
                    RouteCollectionsCodec.writeCsvRow(
                        listOf(item.id, item.name, item.title, RouteGuardWidgetProfileCodec.encodeSlots(item.slots), item.createdAt)
                    )
                )
                builder.append('\n')
            }
            // writeText replaces the whole file, so entries must hold every profile that should
            // survive.
            file(context).writeText(builder.toString())
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun readAll(context: Context): List<SavedWidgetProfile> {
        return runCatching {
            profileLines(file(context), HEADER).mapNotNull { line ->
                val row = CsvUtil.parseLine(line)
                val id = row.getOrNull(0).orEmpty().trim()
                val name = row.getOrNull(1).orEmpty().trim()
                val title = row.getOrNull(2).orEmpty().trim()
                val slots = RouteGuardWidgetProfileCodec.decodeSlots(row.getOrNull(3).orEmpty())
                val createdAt = row.getOrNull(4).orEmpty()
                when {
                    // Rows with a blank id or name, or slots that decode to nothing, become null
                    // and mapNotNull drops them.
                    id.isBlank() || name.isBlank() || slots.isEmpty() -> null
                    else -> SavedWidgetProfile(
                        id = id,
                        name = name,
                        title = title.ifBlank { name },
                        slots = RouteGuardWidgetSelection(slots = slots).normalizedSlots(),
                        createdAt = createdAt
                    )
                }
            }.sortedByDescending { it.createdAt }
        }.getOrDefault(emptyList())
    }

    fun saveProfile(context: Context, name: String, title: String, slots: List<WidgetShortcutConfig>): SavedWidgetProfile? {
        // A blank title becomes "RouteGuard", and a blank name then takes the title, so "  " and
        // "" save as a profile named RouteGuard.
        val safeTitle = title.trim().ifBlank { "RouteGuard" }
        val safeName = name.trim().ifBlank { safeTitle }
        val normalizedSlots = RouteGuardWidgetSelection(slots = slots).normalizedSlots()
        if (safeName.isBlank() || normalizedSlots.isEmpty()) return null
        val entries = readAll(context).toMutableList()
        // For example, saving "Commute" when a profile whose name normalizes to the same key
        // exists overwrites that entry at the same position.
        val index = entries.indexOfFirst { TextUtil.normalizeForKey(it.name) == TextUtil.normalizeForKey(safeName) }
        // The stamp is taken on every save, so an updated profile also sorts to the top on the
        // next read.
        val stamp = sdf.format(Date())
        // Replacing a profile keeps its id; a new profile gets an id built from the current epoch
        // milliseconds.
        val profile = SavedWidgetProfile(
            id = if (index >= 0) entries[index].id else "widget_profile_${System.currentTimeMillis()}",
            name = safeName,
            title = safeTitle,
            slots = normalizedSlots,
            createdAt = stamp
        )
        if (index >= 0) entries[index] = profile else entries.add(0, profile)
        return if (persist(context, entries)) profile else null
    }

    fun delete(context: Context, id: String): Boolean {
        val entries = readAll(context).toMutableList()
        // removeAll returns false when no entry has this id, and then the file is left untouched.
        if (!entries.removeAll { it.id == id }) return false
        return persist(context, entries)
    }
}
