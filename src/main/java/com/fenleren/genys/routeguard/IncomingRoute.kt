/*
 * Carries an incoming URI or shared text plus its parsed route.
 */
package com.fenleren.genys.routeguard

import android.net.Uri

data class IncomingRoute(
    val incomingUri: Uri?,
    val incomingSnapshot: String,
    val sourceHint: String?,
    val route: RouteRequest?,
)
