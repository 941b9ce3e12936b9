/*
 * Stores favorite places as CSV rows in the app's files directory, keyed by a normalized form of
 * the destination. Reads go through readAll, which parses and sorts the whole file on every call.
 * Writes edit that list and hand it to persist, which rewrites the file and then refreshes the
 * home surface. toggle is built from isFavorite, removeByKey and addOrUpdate, so a single toggle
 * reads the file several times.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FavoriteStore {
    private const val FILE_NAME = "routeguard_favorites.csv"
    /**
     * Timestamps are fixed-width and zero-padded with the largest unit first, so sorting the
     * stored strings in descending order puts the newest row first.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * The column order here must match both the indexes read in readAll and the field order
     * written in persist.
     */
    private const val HEADER = "key,label,destination,pin_url,created_at"

    fun count(context: Context): Int =
        readAll(context).size

    fun isFavorite(
        context: Context,
        destination: String,
    ): Boolean {
        // A blank normalized key means the destination can never match a row, so it is reported as
        // not a favorite without reading the file.
        val key = TextUtil.normalizeForKey(destination).trim()
        if (key.isBlank()) return false

        return readAll(context).any { it.key == key }
    }

    /**
     * Adds the destination when no row has its key and otherwise removes that row. Returns null
     * for a blank key or a failed write. On removal the result carries the row as it was before it
     * was deleted.
     */
    fun toggle(
        context: Context,
        label: String,
        destination: String,
    ): FavoriteToggleResult? {
        val key = TextUtil.normalizeForKey(destination).trim()
        if (key.isBlank()) return null

        return if (isFavorite(context, destination)) {
            val existing = readAll(context).firstOrNull { it.key == key } ?: return null
            if (removeByKey(context, key)) {
                FavoriteToggleResult(
                    added = false,
                    item = existing,
                )
            } else {
                null
            }
        } else {
            val saved = addOrUpdate(context, label, destination) ?: return null
            FavoriteToggleResult(
                added = true,
                item = saved,
            )
        }
    }

    fun formatForList(item: FavoritePlace): String {
        return "★  ${item.label}"
    }

    /**
     * Any failure, such as a missing or unreadable file, yields an empty list instead of an
     * exception.
     */
    fun readAll(context: Context): List<FavoritePlace> =
        try {
            val f = file(context)

            dataLines(f, HEADER)
                .mapNotNull { line ->
                    val row = CsvUtil.parseLine(line)
                    val dst = row.getOrNull(2).orEmpty().trim()
                    val rawKey = row.getOrNull(0).orEmpty().trim()
                    // A row with an empty key column gets a key derived from its destination, so
                    // it still matches lookups that normalize the destination.
                    val key =
                        rawKey.ifBlank {
                            TextUtil.normalizeForKey(dst).trim()
                        }

                    // Rows without a destination or a usable key are dropped silently.
                    if (dst.isBlank() || key.isBlank()) {
                        null
                    } else {
                        FavoritePlace(
                            key = key,
                            label =
                                row
                                    .getOrNull(1)
                                    .orEmpty()
                                    .ifBlank { dst },
                            destination = dst,
                            pinUrl =
                                row
                                    .getOrNull(3)
                                    .orEmpty()
                                    .ifBlank {
                                        // A missing pin link is rebuilt from the destination and
                                        // any coordinates found in it.
                                        GeoUtil.buildPinUrl(
                                            dst,
                                            GeoUtil.extractLatLng(dst),
                                        )
                                    },
                            createdAt = row.getOrNull(4).orEmpty(),
                        )
                    }
                }.sortedByDescending { it.createdAt }
        } catch (_: Throwable) {
            emptyList()
        }

    fun favoriteKeys(context: Context): Set<String> =
        readAll(context)
            .map { it.key }
            .toSet()

    /**
     * Inserts a new row or replaces the one with the same key. The label falls back to the
     * destination, and createdAt is reset to now, so an updated row moves to the top after persist
     * re-sorts. Returns null on blank input or when writing fails.
     */
    fun addOrUpdate(
        context: Context,
        label: String,
        destination: String,
    ): FavoritePlace? {
        val dst = destination.trim()
        val key = TextUtil.normalizeForKey(dst).trim()

        if (dst.isBlank() || key.isBlank()) {
            return null
        }

        val items = readAll(context).toMutableList()
        val now = sdf.format(Date())

        val cleanLabel =
            label
                .trim()
                .ifBlank { dst }

        val latLng = GeoUtil.extractLatLng(dst)
        val pinUrl = GeoUtil.buildPinUrl(dst, latLng)

        val item =
            FavoritePlace(
                key = key,
                label = cleanLabel,
                destination = dst,
                pinUrl = pinUrl,
                createdAt = now,
            )

        val index =
            items.indexOfFirst {
                it.key == key
            }

        if (index >= 0) {
            items[index] = item
        } else {
            items.add(
                0,
                item,
            )
        }

        return item.takeIf {
            persist(
                context,
                items,
            )
        }
    }

    fun removeByKey(
        context: Context,
        key: String,
    ): Boolean {
        val items =
            readAll(context)
                .toMutableList()

        // With no matching row, nothing is written and the caller sees false.
        if (!items.removeAll { it.key == key }) {
            return false
        }

        return persist(
            context = context,
            list = items,
        )
    }

    private fun file(context: Context): File =
        File(context.filesDir, FILE_NAME)

    /**
     * Rebuilds the whole file from the header plus one encoded row per item, then refreshes the
     * home surface. Any exception, including one from the refresh after the file was written,
     * turns into false.
     */
    private fun persist(
        context: Context,
        list: List<FavoritePlace>,
    ): Boolean =
        try {
            val out =
                buildString {
                    append(HEADER)
                    append('\n')

                    list
                        .sortedByDescending { it.createdAt }
                        .forEach { item ->
                            append(
                                RouteCollectionsCodec.writeCsvRow(
                                    listOf(
                                        item.key,
                                        item.label,
                                        item.destination,
                                        item.pinUrl,
                                        item.createdAt,
                                    ),
                                ),
                            )
                            append('\n')
                        }
                }

            file(context).writeText(out)

            HomeSurfaceSync.refresh(context)
            true
        } catch (_: Throwable) {
            false
        }
}
