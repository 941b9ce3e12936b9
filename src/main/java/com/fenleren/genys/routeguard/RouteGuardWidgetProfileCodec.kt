/*
 * Turns up to four slots into one string by joining the slots with "|" and each slot's kind,
 * favorite key and preset id with "~". Every piece is URL-encoded, which escapes "|" and "~"
 * inside values, so decoding can split on them directly.
 */
package com.fenleren.genys.routeguard

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Packs widget shortcut slots into a single string and back. */
internal object RouteGuardWidgetProfileCodec {
    /**
     * Slots past the fourth are dropped, a null key or id is written as an empty field, and an
     * empty list gives "".
     */
    fun encodeSlots(slots: List<WidgetShortcutConfig>): String =
        slots.take(4).joinToString("|") { slot ->
            listOf(
                slot.kind,
                slot.favoriteKey.orEmpty(),
                slot.presetId.orEmpty(),
            ).joinToString("~") { piece -> URLEncoder.encode(piece, StandardCharsets.UTF_8.name()) }
        }

    fun decodeSlots(raw: String): List<WidgetShortcutConfig> {
        if (raw.isBlank()) return emptyList()
        // A part whose kind decodes to blank is skipped, so the result can be shorter than the
        // encoded list. Missing trailing fields read as null.
        return raw.split('|').mapNotNull { part ->
            val fields = part.split('~')
            val kind = decode(fields.getOrNull(0)).trim()
            if (kind.isBlank()) return@mapNotNull null
            WidgetShortcutConfig(
                kind = kind,
                favoriteKey = decode(fields.getOrNull(1)).trim().ifBlank { null },
                presetId = decode(fields.getOrNull(2)).trim().ifBlank { null },
            )
        }
    }

    private fun decode(value: String?): String =
        if (value.isNullOrBlank()) "" else runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault("")
}
