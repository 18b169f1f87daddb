package landscape

import h7.Camera

/** Projects world coordinates (x sideways, y up from the ground, z into the scene) to the screen. */
class Projector {
    var camera = Camera()

    /** The perspective factor at depth [z]: 1 at z = 0, shrinking with distance. */
    fun scaleAt(z: Float): Float = camera.cameraZ / (camera.cameraZ + z)

    fun projectX(x: Float, z: Float): Float = camera.cameraY + (x + camera.cameraX - camera.cameraY) * scaleAt(z)

    fun projectY(y: Float, z: Float): Float = -y * scaleAt(z)

    /** Inverse of ground coordinates (projected x at depth z, z): world z, then world x at depth [z]. */
    fun groundToWorldZ(gz: Float): Float = gz
    fun groundToWorldX(gx: Float, z: Float): Float = (gx - camera.cameraY) / scaleAt(z) - camera.cameraX + camera.cameraY
}
