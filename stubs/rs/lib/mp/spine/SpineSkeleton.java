// Stand-in for the native spine runtime's skeleton (rs.lib.mp.spine): keeps the selected skin
// (every skin name is known to the placeholder data); poses nothing, so the setup pose is a no-op
// and every bone of the placeholder skeleton sits at its origin.
package rs.lib.mp.spine;

import math.Vector2;

public class SpineSkeleton {
    private String skin;

    public String getSkin() {
        return skin;
    }

    public void setSkin(String name) {
        skin = name;
    }

    public void setToSetupPose() {
    }

    public SpineBone findBone(String name) {
        return new SpineBone();
    }

    /** Bone position in the skeleton's space. */
    public Vector2 getBonePosition(String name) {
        return findBone(name).getPosition();
    }
}
