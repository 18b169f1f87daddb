// Stand-in for a bone of the native spine runtime's skeleton (rs.lib.mp.spine): the placeholder
// skeleton's bones all sit at the skeleton origin.
package rs.lib.mp.spine;

import math.Vector2;

public class SpineBone {
    SpineBone() {
    }

    /** Position in the skeleton's space. */
    public Vector2 getPosition() {
        return new Vector2(0f, 0f);
    }
}
