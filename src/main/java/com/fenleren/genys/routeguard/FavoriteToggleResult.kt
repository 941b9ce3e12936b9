/*
 * Reports what FavoriteStore.toggle did and which place it affected.
 */
package com.fenleren.genys.routeguard

data class FavoriteToggleResult(
    val added: Boolean,
    val item: FavoritePlace,
)
