/*
 * Persists learned alias-to-destination rules in a private SharedPreferences file. Each field has
 * its own key prefix (dest_, label_, updated_, hits_), followed by the normalized alias. learn
 * writes all four fields once LearnedDestinationRules approves the pair. resolve rebuilds rules
 * from every dest_ entry, asks LearnedDestinationRules for a match, and then bumps that rule's hit
 * count and timestamp.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LearnedDestinationStore {
    private const val PREFS = "routeguard_learned_destinations"
    private const val DEST_PREFIX = "dest_"
    private const val LABEL_PREFIX = "label_"
    private const val UPDATED_PREFIX = "updated_"
    private const val HITS_PREFIX = "hits_"
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readRules(context: Context): List<LearnedRule> {
        val all = prefs(context).all
        return all.entries
            .filter { it.key.startsWith(DEST_PREFIX) }
            .mapNotNull { (rawKey, rawValue) ->
                val key = rawKey.removePrefix(DEST_PREFIX)
                val destination = rawValue as? String ?: return@mapNotNull null
                // A missing label falls back to the destination as the alias.
                val alias = all["$LABEL_PREFIX$key"] as? String ?: destination
                LearnedRule(key = key, alias = alias, destination = destination)
            }
    }

    fun resolve(context: Context, vararg candidates: String?): LearnedMatch? {
        // Nulls, blanks and duplicates are dropped after trimming, so each candidate is checked
        // once.
        val filtered = candidates.filterNotNull().map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (filtered.isEmpty()) return null
        val rules = readRules(context)
        val match = LearnedDestinationRules.findBestMatch(filtered, rules) ?: return null
        val prefs = prefs(context)
        // The hit counter and timestamp are saved with apply(), which updates memory at once and
        // writes to disk in the background. A counter that was never set starts from 0.
        prefs.edit()
            .putInt(HITS_PREFIX + match.key, prefs.getInt(HITS_PREFIX + match.key, 0) + 1)
            .putString(UPDATED_PREFIX + match.key, sdf.format(Date()))
            .apply()
        return match
    }

    fun learn(context: Context, alias: String, destination: String): Boolean {
        if (!LearnedDestinationRules.shouldLearn(alias, destination)) return false
        val key = TextUtil.normalizeForKey(alias)
        if (key.isBlank()) return false
        val prefs = prefs(context)
        val existed = prefs.getString(DEST_PREFIX + key, null)
        prefs.edit()
            .putString(DEST_PREFIX + key, destination.trim())
            .putString(LABEL_PREFIX + key, alias.trim())
            .putString(UPDATED_PREFIX + key, sdf.format(Date()))
            .putInt(HITS_PREFIX + key, if (existed == null) 1 else prefs.getInt(HITS_PREFIX + key, 0) + 1)
            .apply()
        return true
    }

    /**
     * Counts only dest_ keys, so each rule counts once despite its four entries.
     */
    fun count(context: Context): Int =
        prefs(context).all.keys.count { it.startsWith(DEST_PREFIX) }

    /**
     * Returns true once the clear is queued, and false only if the edit throws.
     */
    fun clear(context: Context): Boolean = runCatching {
        prefs(context).edit().clear().apply()
        true
    }.getOrDefault(false)
}
