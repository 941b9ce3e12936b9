/*
 * Reads and writes the app's user settings in one private SharedPreferences file, with a getter
 * and a setter for each key. Each call looks the file up again by name, so the object itself holds
 * no state. Setters use apply(), which updates the in-memory values at once and writes to disk in
 * the background, so a getter called right after a setter sees the new value. Integer settings are
 * clamped on write and again on read, so a value stored out of range by other means still comes
 * back within bounds.
 */
package com.fenleren.genys.routeguard

import android.content.Context

object AppSettings {
    /**
     * Name of the preferences file that every accessor opens; renaming it would leave stored
     * settings behind in the old file.
     */
    private const val PREFS = "routeguard_prefs"

    /**
     * Stored key strings; changing one makes existing saved values unreachable, and the getter
     * then falls back to its default.
     */
    private const val KEY_CONFIDENCE_THRESHOLD = "confidence_threshold"
    private const val KEY_CONFIRM_LOW_CONFIDENCE = "confirm_low_confidence"

    private const val KEY_PREVIEW_ONLY = "preview_only"
    private const val KEY_AUTO_PREVIEW_NEAR = "auto_preview_near"
    private const val KEY_NEAR_METERS = "near_meters"

    private const val KEY_AVOID_TOLLS = "avoid_tolls"
    private const val KEY_AVOID_FERRIES = "avoid_ferries"
    private const val KEY_AVOID_HIGHWAYS = "avoid_highways"

    private const val KEY_LEARNING_MODE = "learning_mode"
    private const val KEY_ENABLE_GEOCODER = "enable_geocoder"

    /**
     * Defaults to 70 when unset; a stored 130 reads back as 100, and a stored -5 as 0.
     */
    fun confidenceThreshold(context: Context): Int {
        val v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CONFIDENCE_THRESHOLD, 70)
        return v.coerceIn(0, 100)
    }

    fun setConfidenceThreshold(context: Context, v: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_CONFIDENCE_THRESHOLD, v.coerceIn(0, 100)).apply()
    }

    /**
     * Defaults to true, so this flag reads true until it is explicitly set to false.
     */
    fun isConfirmLowConfidence(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONFIRM_LOW_CONFIDENCE, true)
    }

    fun setConfirmLowConfidence(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CONFIRM_LOW_CONFIDENCE, on).apply()
    }

    fun isPreviewOnly(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PREVIEW_ONLY, false)
    }

    fun setPreviewOnly(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PREVIEW_ONLY, on).apply()
    }

    fun isAutoPreviewNear(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_PREVIEW_NEAR, false)
    }

    fun setAutoPreviewNear(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AUTO_PREVIEW_NEAR, on).apply()
    }

    /**
     * Distance in meters, default 180, clamped to 30..5000: a stored 10 reads as 30, and 9000
     * reads as 5000.
     */
    fun nearMeters(context: Context): Int {
        val v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_NEAR_METERS, 180)
        return v.coerceIn(30, 5000)
    }

    /**
     * Clamps before storing, so the saved value already matches what nearMeters returns.
     */
    fun setNearMeters(context: Context, meters: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_NEAR_METERS, meters.coerceIn(30, 5000)).apply()
    }

    /**
     * The three avoidance flags default to false when never set.
     */
    fun isAvoidTolls(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AVOID_TOLLS, false)
    fun setAvoidTolls(context: Context, on: Boolean) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AVOID_TOLLS, on).apply() }

    fun isAvoidFerries(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AVOID_FERRIES, false)
    fun setAvoidFerries(context: Context, on: Boolean) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AVOID_FERRIES, on).apply() }

    fun isAvoidHighways(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AVOID_HIGHWAYS, false)
    fun setAvoidHighways(context: Context, on: Boolean) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AVOID_HIGHWAYS, on).apply() }

    /**
     * Learning mode defaults to true, while the geocoder flag below defaults to false.
     */
    fun isLearningMode(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LEARNING_MODE, true)
    fun setLearningMode(context: Context, on: Boolean) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LEARNING_MODE, on).apply() }

    fun isEnableGeocoder(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLE_GEOCODER, false)
    fun setEnableGeocoder(context: Context, on: Boolean) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLE_GEOCODER, on).apply() }
}
