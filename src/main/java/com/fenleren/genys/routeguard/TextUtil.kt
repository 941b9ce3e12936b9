package com.fenleren.genys.routeguard

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

object TextUtil {

    // Tokens that are ignored when matching.
    private val stop = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", ""
    )

    fun looksLikeUrl(s: String): Boolean {
        val t = s.trim().lowercase(Locale.US)
        if (t.startsWith("http://") || t.startsWith("https://") || t.startsWith("")) return true

        // Heuristic: text containing three or more URL-ish markers is treated as a URL.
        val markers = listOf("?", "&", "=", "", "")
        val count = markers.count { t.contains(it) }
        return count >= 3
    }

    fun normalizeForKey(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return ""
        // base-normalize: remove diacritics + lowercase
        return Normalizer.normalize(trimmed, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.US)
            .replace(Regex(""), " ")
            .trim()
            .replace(Regex(""), " ")
    }

    /**
     * Share of common match tokens among all match tokens of both strings
     * (stop words ignored); 0.0 if either side has no tokens.
     */
    fun similarityTokens(a: String, b: String): Double {
        val ta = tokensForMatch(a)
        val tb = tokensForMatch(b)
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val common = LinkedHashSet(ta).apply { retainAll(tb) }.size.toDouble()
        val union = LinkedHashSet(ta).apply { addAll(tb) }.size.toDouble()
        return if (union == 0.0) 0.0 else common / union
    }

    fun tokenize(input: String): List<String> {
        val key = normalizeForKey(input)
        if (key.isBlank()) return emptyList()
        return key
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
    }

    fun tokensForMatch(input: String): Set<String> {
        val toks = tokenize(input)
            .filter { it.length >= 2 }
            .filterNot { it in stop }
        return toks.toSet()
    }
}
