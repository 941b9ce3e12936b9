/*
 * Holds a named preset: its id, ordered stop strings and createdAt text.
 */
package com.fenleren.genys.routeguard

data class SavedRoutePreset(
    val id: String,
    val name: String,
    val stops: List<String>,
    val createdAt: String
)
