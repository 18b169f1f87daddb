package app.character

import math.Vector2

/**
 * The village's walk graph: numbered waypoints on the ground (x, z), the links walkers may take
 * between them, and each point's zone. Paths follow the links (shortest by length); points
 * reach each other directly when the graph has no links.
 */
class NavGraph {
    /** One waypoint; every accessor of its position returns a copy. */
    class Node(val id: Int, x: Float, z: Float, val zone: Int) {
        private val pos = Vector2(x, z)

        @get:JvmName("positionProperty")
        val position: Vector2 get() = pos.copy()
        fun getPosition(): Vector2 = pos.copy()
        fun position(): Vector2 = pos.copy()
        fun toVector(): Vector2 = pos.copy()
        fun copy(): Vector2 = pos.copy()
        fun clone(): Vector2 = pos.copy()
        fun value(): Vector2 = pos.copy()
        fun getPoint(): Vector2 = pos.copy()
    }

    private val nodes = LinkedHashMap<Int, Node>()
    private val links = HashMap<Int, MutableSet<Int>>()

    /** Adds or moves waypoint [id]. */
    fun setNode(id: Int, x: Float, z: Float, zone: Int = 0) {
        nodes[id] = Node(id, x, z, zone)
    }

    /** Lets walkers go between [a] and [b] both ways. */
    fun link(a: Int, b: Int) {
        links.getOrPut(a) { HashSet() }.add(b)
        links.getOrPut(b) { HashSet() }.add(a)
    }

    val ids: List<Int> get() = nodes.keys.toList()

    fun node(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("No waypoint $id")
    fun getNode(id: Int): Node = node(id)
    fun getWaypoint(id: Int): Node = node(id)
    fun waypoint(id: Int): Node = node(id)
    fun getPoint(id: Int): Node = node(id)
    fun pointAt(id: Int): Node = node(id)
    fun find(id: Int): Node = node(id)
    fun findById(id: Int): Node = node(id)
    fun byId(id: Int): Node = node(id)
    fun getEntry(id: Int): Node = node(id)
    operator fun get(id: Int): Node = node(id)
    fun locate(id: Int): Vector2 = node(id).position()

    /** The id among [ids] nearest to [pos] (the first on a tie). */
    fun findNearestPoint(pos: Vector2, ids: List<Int>): Int =
        ids.minByOrNull { node(it).position().distance(pos) } ?: throw IllegalArgumentException("No ids")

    fun findNearestPoint(pos: Vector2, ids: IntArray): Int = findNearestPoint(pos, ids.toList())
    fun pick(pos: Vector2, ids: List<Int>): Int = findNearestPoint(pos, ids)
    fun pick(ids: List<Int>): List<Int> = arrange(ids)
    fun nearest(pos: Vector2, ids: List<Int>): Int = findNearestPoint(pos, ids)

    private fun nearestId(pos: Vector2): Int = findNearestPoint(pos, ids)

    /** [ids] ordered by x, left to right. */
    fun arrange(ids: List<Int>): List<Int> = ids.sortedBy { node(it).position().x }

    /** The graph of the waypoints [ids] only, linked one after the other as a route. */
    fun graphFor(ids: List<Int>): NavGraph {
        val g = NavGraph()
        for (id in ids) {
            val n = node(id)
            g.setNode(id, n.position().x, n.position().y, n.zone)
        }
        for (i in 1 until ids.size) g.link(ids[i - 1], ids[i])
        return g
    }

    fun select(ids: List<Int>): NavGraph = graphFor(ids)
    /** The graph of the waypoints [ids] linked in x order (an animal's run across the pasture). */
    fun findNearest(ids: List<Int>): NavGraph = graphFor(arrange(ids))

    /** The point of the graph's links (or, with none, its waypoints) nearest to [pos]. */
    fun nearestPoint(pos: Vector2): Vector2 {
        var best: Vector2? = null
        var bestDist = Float.MAX_VALUE
        for ((a, set) in links) for (b in set) {
            val p = nearestOnSegment(node(a).position(), node(b).position(), pos)
            val d = p.distance(pos)
            if (d < bestDist) { bestDist = d; best = p }
        }
        if (best == null) return node(nearestId(pos)).position()
        return best
    }

    fun snap(pos: Vector2): Vector2 = nearestPoint(pos)
    fun project(pos: Vector2): Vector2 = nearestPoint(pos)

    /** The zone of the waypoint nearest to [pos]. */
    fun getZoneAt(pos: Vector2): Int = node(nearestId(pos)).zone

    /** The far edge of the zone [pos] lies in, behind [pos]: (x of [pos], the zone's largest z). */
    fun findSurfacePoint(pos: Vector2): Vector2 {
        val zone = getZoneAt(pos)
        return Vector2(pos.x, nodes.values.filter { it.zone == zone }.maxOf { it.position().y })
    }

    /**
     * The waypoints from [from] to [to] along the links, both included, the shortest by length;
     * just the two when the graph has no links or no route joins them.
     */
    fun findPath(from: Int, to: Int): List<Int> {
        if (from == to) return listOf(from)
        if (links.isEmpty()) return listOf(from, to)
        val dist = HashMap<Int, Float>().apply { put(from, 0f) }
        val prev = HashMap<Int, Int>()
        val open = HashSet<Int>().apply { add(from) }
        while (open.isNotEmpty()) {
            val cur = open.minByOrNull { dist.getValue(it) }!!
            open.remove(cur)
            if (cur == to) break
            for (next in links[cur] ?: emptySet<Int>()) {
                val d = dist.getValue(cur) + node(cur).position().distance(node(next).position())
                if (d < (dist[next] ?: Float.MAX_VALUE)) {
                    dist[next] = d
                    prev[next] = cur
                    open.add(next)
                }
            }
        }
        if (to !in prev) return listOf(from, to)
        val path = ArrayList<Int>()
        var cur = to
        while (cur != from) { path.add(cur); cur = prev.getValue(cur) }
        path.add(from)
        return path.reversed()
    }

    private fun nearestOnSegment(a: Vector2, b: Vector2, p: Vector2): Vector2 {
        val ab = b.minus(a)
        val len2 = ab.x * ab.x + ab.y * ab.y
        if (len2 == 0f) return a
        val t = (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / len2).coerceIn(0f, 1f)
        return a.plus(ab.times(t))
    }
}
