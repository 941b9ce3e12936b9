/*
 * Reads the device position without requesting updates. It first checks that fine or coarse
 * location permission is granted. It then asks every enabled provider for its cached last fix and
 * keeps the most accurate one as a latitude/longitude pair. With no permission, no fixes or any
 * failure, it returns null.
 */
package com.fenleren.genys.routeguard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

object LocationUtil {
    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    fun getLastKnownLatLng(context: Context): Pair<Double, Double>? {
        if (!hasLocationPermission(context)) return null
        return runCatching {
            // A missing service returns null at once instead of throwing.
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            val providers = manager.getProviders(true)
            var best: Location? = null
            providers.forEach { provider ->
                val location = try {
                    manager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                } ?: return@forEach
                // A lower accuracy value means a smaller error radius, so a 5 m fix replaces a 30
                // m one.
                if (best == null || location.accuracy < best!!.accuracy) best = location
            }
            best?.let { Pair(it.latitude, it.longitude) }
        }.getOrNull()
    }
}
