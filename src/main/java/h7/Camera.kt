package h7

/**
 * A perspective camera over the ground plane: x shifts the view sideways, y is the screen x of
 * the view's centre line, z the camera's distance in front of world z = 0; near and far bound the
 * depth that is drawn.
 */
class Camera {
    var cameraX = 0f
    var cameraY = 0f
    var cameraZ = 1f
    var nearZ = 0f
    var farZ = Float.MAX_VALUE

    fun setX(value: Float) { cameraX = value }
    fun setY(value: Float) { cameraY = value }
    fun setZ(value: Float) { cameraZ = value }
    fun setNear(value: Float) { nearZ = value }
    fun setFar(value: Float) { farZ = value }
}
