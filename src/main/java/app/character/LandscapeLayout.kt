/*
 * Builds the village's walk graph from a fixed table of waypoints and links, and rebuilds it each
 * time update is called. update writes every waypoint from POINTS into a single NavGraph, moves
 * the two road ends just past the visible ground once the view has a width, and then adds the
 * links. graph() hands out that same NavGraph, so callers see each rebuild in place. The graph
 * stays empty until update first runs.
 */
package app.character

/**
 * The village's walk graph: waypoints on the ground (x, z) with their zones (0 yard, 1 front road,
 * 2 back road and pasture) and the paths between them. The two road ends (24, 22) lie just off
 * the screen's edges, so [update] places them again for the view's width.
 */
class LandscapeLayout(private val landscape: LandscapePart) {
    /**
     * Created once and refilled in place, so a reference taken from graph() stays current across
     * updates.
     */
    private val graph = NavGraph()

    fun graph(): NavGraph = graph

    fun update() {
        // setNode replaces the node, so each call resets any moved point to its table value; the
        // zone, stored as the third float, is truncated to Int.
        for ((id, p) in POINTS) graph.setNode(id, p[0], p[1], p[2].toInt())
        val view = landscape.view
        // With no width yet, the road ends keep their table positions of -300 and 1150.
        if (view.width > 0f) {
            graph.setNode(24, -OFFSCREEN, ROAD_Z, 1)
            // The right end never lies left of waypoint 21. With width 1080 and vectorScale 1, it
            // sits at 1080 + 150 = 1230. With width 600 and vectorScale 2, 300 is below 880, so it
            // sits at 880 + 150 = 1030.
            graph.setNode(22, maxOf(view.width / view.vectorScale, POINTS.getValue(21)[0]) + OFFSCREEN, ROAD_Z, 1)
        }
        // Links are kept in sets, so adding them again on each update changes nothing, and neither
        // does the pair 25 to 11 that appears twice.
        for ((a, b) in LINKS) graph.link(a, b)
    }

    private companion object {
        const val ROAD_Z = 60f
        const val OFFSCREEN = 150f

        /** id to (x, z, zone). */
        val POINTS = mapOf(
            24 to floatArrayOf(-300f, ROAD_Z, 1f), 5 to floatArrayOf(60f, ROAD_Z, 1f),
            0 to floatArrayOf(240f, ROAD_Z, 1f), 23 to floatArrayOf(450f, ROAD_Z, 1f),
            1 to floatArrayOf(680f, ROAD_Z, 1f), 21 to floatArrayOf(880f, ROAD_Z, 1f),
            22 to floatArrayOf(1150f, ROAD_Z, 1f),
            18 to floatArrayOf(700f, 150f, 0f), 40 to floatArrayOf(780f, 140f, 0f), 20 to floatArrayOf(300f, 200f, 0f),
            14 to floatArrayOf(420f, 220f, 0f), 10 to floatArrayOf(600f, 220f, 0f),
            33 to floatArrayOf(250f, 230f, 0f), 9 to floatArrayOf(520f, 250f, 0f),
            36 to floatArrayOf(120f, 260f, 0f), 3 to floatArrayOf(340f, 270f, 0f),
            2 to floatArrayOf(380f, 300f, 0f), 34 to floatArrayOf(470f, 300f, 0f),
            13 to floatArrayOf(650f, 300f, 0f), 35 to floatArrayOf(150f, 300f, 0f),
            8 to floatArrayOf(200f, 320f, 0f), 12 to floatArrayOf(560f, 330f, 0f),
            7 to floatArrayOf(620f, 345f, 0f),
            39 to floatArrayOf(-100f, 480f, 2f), 38 to floatArrayOf(50f, 480f, 2f),
            37 to floatArrayOf(180f, 480f, 2f), 15 to floatArrayOf(300f, 480f, 2f),
            11 to floatArrayOf(420f, 480f, 2f), 29 to floatArrayOf(560f, 500f, 2f),
            30 to floatArrayOf(700f, 500f, 2f), 31 to floatArrayOf(850f, 500f, 2f),
            32 to floatArrayOf(1000f, 500f, 2f), 43 to floatArrayOf(1150f, 500f, 2f),
            42 to floatArrayOf(780f, 560f, 2f), 25 to floatArrayOf(360f, 540f, 2f)
        )

        val LINKS = listOf(
            24 to 5, 5 to 0, 0 to 23, 23 to 1, 1 to 21, 21 to 22,
            0 to 20, 23 to 14, 1 to 10,
            20 to 3, 3 to 2, 2 to 34, 34 to 9, 9 to 14, 14 to 20, 9 to 10, 10 to 18, 10 to 13,
            18 to 40, 13 to 12, 12 to 34, 20 to 33, 33 to 3, 36 to 35, 35 to 8, 8 to 33, 36 to 20,
            39 to 38, 38 to 37, 37 to 15, 15 to 11, 11 to 29, 29 to 30, 30 to 31, 31 to 32,
            32 to 43, 30 to 42, 31 to 42, 15 to 25, 25 to 11, 37 to 36, 12 to 11, 12 to 7, 13 to 7,
            25 to 11, 25 to 37
        )
    }
}
