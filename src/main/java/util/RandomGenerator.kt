package util

import kotlin.random.Random

/** Seeded random numbers: the same seed gives the same sequence. */
class RandomGenerator(seed: Long) {
    private val random = Random(seed)

    /** 0 until n. */
    fun nextInt(n: Int): Int = random.nextInt(n)

    fun next(n: Int): Int = nextInt(n)

    fun nextIndex(n: Int): Int = nextInt(n)

    fun nextBoolean(): Boolean = random.nextBoolean()

    fun nextFloat(): Float = random.nextFloat()

    /** a..b, both included. */
    fun nextIntInRange(a: Int, b: Int): Int = random.nextInt(a, b + 1)

    companion object {
        fun create(seed: Long): RandomGenerator = RandomGenerator(seed)
    }
}
