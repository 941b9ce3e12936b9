/*
 * Checks the stop order from RouteOptimizer on points that differ only in latitude, so their
 * distance order is their latitude order. Stops without coordinates are placed after the ordered
 * ones. With fewer than three coordinated stops, the input order is returned unchanged.
 */
package com.fenleren.genys.routeguard

import com.fenleren.genys.routeguard.RouteOptimizer.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteOptimizerTest {
    /**
     * Longitude is set to 26.0 only when a latitude is given, so a label-only stop has no
     * coordinates at all.
     */
    private fun stop(label: String, lat: Double? = null) = Point(label, lat, lat?.let { 26.0 })

    private fun labels(points: List<Point>) = points.joinToString("") { it.label }

    @Test
    fun ordersFromTheStartAndKeepsUncoordinatedStopsLast() {
        val points = listOf(stop("c", 44.3), stop("x"), stop("a", 44.1), stop("d", 44.4), stop("b", 44.2))

        // From 44.0 in the south the nearest stop comes first (a to d); from 44.5 in the north the
        // order reverses; x trails in both.
        assertEquals("abcdx", labels(RouteOptimizer.optimize(points, start = Pair(44.0, 26.0))))
        assertEquals("dcbax", labels(RouteOptimizer.optimize(points, start = Pair(44.5, 26.0))))
    }

    @Test
    fun withoutAStartAnyEndMayLeadTheShortestPath() {
        val points = listOf(stop("b", 44.2), stop("d", 44.4), stop("a", 44.1), stop("c", 44.3))

        // Without a start, either end of the line gives the same shortest path, so both directions
        // pass.
        assertTrue(labels(RouteOptimizer.optimize(points)) in setOf("abcd", "dcba"))
    }

    @Test
    fun fewerThanThreeCoordinatedStopsKeepTheirOrder() {
        val points = listOf(stop("b", 44.2), stop("x"), stop("a", 44.1), stop("y"))

        // Two coordinated stops are not reordered, and the uncoordinated ones keep their positions
        // too.
        assertEquals("bxay", labels(RouteOptimizer.optimize(points, start = Pair(44.0, 26.0))))
    }
}
