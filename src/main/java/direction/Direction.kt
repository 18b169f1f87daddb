package direction

/** Direction 2 moves toward +x (sign +1); any other direction (1) toward -x (sign -1). */
fun directionSign(direction: Int): Int = if (direction == 2) 1 else -1

/** 1 <-> 2. */
fun oppositeDirection(direction: Int): Int = if (direction == 1) 2 else 1
