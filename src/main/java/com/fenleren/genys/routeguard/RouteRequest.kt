/*
 * Holds a route's destination text plus optional origin and waypoints strings.
 */
package com.fenleren.genys.routeguard

data class RouteRequest(
    val destination: String,
    val origin: String? = null,
    val waypoints: String? = null
)
