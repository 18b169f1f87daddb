package util

import kotlin.random.Random

/** Picks one of the values with probability weight / sum of weights. */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        return items.last { it.first > 0f }.second
    }
}
