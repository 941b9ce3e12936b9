/*
 * Holds the matching and admission rules for learned destinations, used by
 * LearnedDestinationStore. Lookups compare normalized candidates against rule keys, and learning
 * is gated by checks on the alias and destination.
 */
package com.fenleren.genys.routeguard

object LearnedDestinationRules {
    fun findBestMatch(candidates: List<String>, rules: List<LearnedRule>): LearnedMatch? {
        if (candidates.isEmpty() || rules.isEmpty()) return null
        val map = rules.associateBy { it.key }
        // Candidates are tried in order and the first whose normalized form is a key wins, so
        // earlier candidates take priority.
        candidates.forEach { candidate ->
            val normalized = TextUtil.normalizeForKey(candidate)
            if (normalized.isBlank()) return@forEach
            map[normalized]?.let {
                return LearnedMatch(
                    key = it.key,
                    alias = it.alias,
                    destination = it.destination,
                )
            }
        }
        return null
    }

    fun shouldLearn(alias: String, destination: String): Boolean {
        val normalizedAlias = TextUtil.normalizeForKey(alias)
        val normalizedDestination = TextUtil.normalizeForKey(destination)
        // Rejects an alias that normalizes to the destination itself, and destinations shorter
        // than four trimmed characters, such as "abc".
        return normalizedAlias.isNotBlank() &&
            normalizedDestination.isNotBlank() &&
            normalizedAlias != normalizedDestination &&
            destination.trim().length >= 4
    }
}
