/*
 * Splits one CSV line into fields, ignoring commas inside double quotes and turning a doubled
 * quote inside quotes into a single one.
 */
package com.fenleren.genys.routeguard

object CsvUtil {

    fun parseLine(line: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0

        while (i < line.length) {
            val c = line[i]
            when {
                c == '"' -> {
                    if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                        sb.append('"')
                        i++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                c == ',' && !inQuotes -> {
                    out.add(sb.toString())
                    sb.setLength(0)
                }
                else -> sb.append(c)
            }
            i++
        }

        // Adds the final field, so "" yields one empty field and "a," yields ["a", ""].
        out.add(sb.toString())
        return out
    }
}
