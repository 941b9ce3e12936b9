/*
 * Reads a file's non-blank lines, skipping a first line that exactly equals the header; a missing
 * file gives an empty list.
 */
package com.fenleren.genys.routeguard

import java.io.File

internal fun dataLines(file: File, header: String): List<String> {
    if (!file.exists()) return emptyList()
    return file.readLines()
        .map { it.trim('\r', '\n') }
        .filter { it.isNotBlank() }
        .let { lines ->
            if (lines.firstOrNull() == header) lines.drop(1) else lines
        }
}
