/*
 * Orders route stops to cut driving distance. Points with both lat and lng form a greedy
 * nearest-neighbor tour, which 2-opt segment reversals then refine. Points lacking either
 * coordinate follow in input order. Lists of two or fewer points, or with two or fewer geocoded
 * ones, return unchanged. The optional start position adds the leg to the first stop.
 */
package com.fenleren.genys.routeguard

object RouteOptimizer {
    // Route waypoint planner: prefers lat/lng but falls back to order for non-geocoded entries.
    data class Point(val label: String, val lat: Double?, val lng: Double?)

    fun optimize(points: List<Point>, start: Pair<Double, Double>? = null): List<Point> {
        if (points.size <= 2) return points
        val withCoords = points.filter { it.lat != null && it.lng != null }
        val withoutCoords = points.filter { it.lat == null || it.lng == null }
        if (withCoords.size <= 2) return points

        // 1) Nearest-neighbor construction → decent initial tour fast.
        val nn = nearestNeighbor(withCoords, start)
        // 2) 2-opt local search refinement.
        val improved = twoOpt(nn, start)

        return improved + withoutCoords
    }

    private fun nearestNeighbor(pts: List<Point>, start: Pair<Double, Double>?): List<Point> {
        val remaining = pts.toMutableList()
        val result = ArrayList<Point>(pts.size)
        var cur = start
        while (remaining.isNotEmpty()) {
            // Without a start, the first remaining point is taken and its coordinates guide every
            // later pick.
            val (nextIdx, _) = if (cur == null) 0 to 0.0 else {
                var bestIdx = 0
                var bestDist = Double.POSITIVE_INFINITY
                for (i in remaining.indices) {
                    val p = remaining[i]
                    val d = GeoUtil.haversineMeters(cur.first, cur.second, p.lat!!, p.lng!!)
                    if (d < bestDist) { bestDist = d; bestIdx = i }
                }
                bestIdx to bestDist
            }
            val next = remaining.removeAt(nextIdx)
            result.add(next)
            cur = Pair(next.lat!!, next.lng!!)
        }
        return result
    }

    private fun cost(pts: List<Point>, start: Pair<Double, Double>?): Double {
        // Gives the total leg length in meters; a single point costs 0 even when a start is given.
        if (pts.size <= 1) return 0.0
        var total = 0.0
        var cur: Pair<Double, Double>? = start
        for (p in pts) {
            if (cur != null) total += GeoUtil.haversineMeters(cur.first, cur.second, p.lat!!, p.lng!!)
            cur = Pair(p.lat!!, p.lng!!)
        }
        return total
    }

    private fun twoOpt(pts: List<Point>, start: Pair<Double, Double>?): List<Point> {
        var best = pts.toMutableList()
        var improved = true
        var guard = 0
        while (improved && guard < 40) {
            guard++
            improved = false
            for (i in 0 until best.size - 2) {
                for (k in i + 1 until best.size - 1) {
                    val next = best.toMutableList()
                    // reverse segment [i, k]
                    val seg = next.subList(i, k + 1)
                    seg.reverse()

                    // A reversal counts only if it saves more than 0.5 m. Best is replaced at
                    // once, so later pairs in the same pass are tested against it, and at most 40
                    // passes run.
                    if (cost(next, start) + 0.5 < cost(best, start)) {
                        best = next
                        improved = true
                    }
                }
            }
        }
        return best
    }
}
