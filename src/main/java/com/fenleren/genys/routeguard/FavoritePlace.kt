/*
 * Holds one saved destination with its label, pin URL and creation stamp.
 */
package com.fenleren.genys.routeguard

data class FavoritePlace(
    val key: String,
    val label: String,
    val destination: String,
    val pinUrl: String,
    val createdAt: String
)
