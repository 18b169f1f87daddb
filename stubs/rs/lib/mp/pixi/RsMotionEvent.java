// Stand-in for the GL view's touch event (rs.lib.mp.pixi.RsMotionEvent): an InteractionEvent made
// from an android MotionEvent.
package rs.lib.mp.pixi;

import android.view.MotionEvent;

public class RsMotionEvent extends InteractionEvent {
    private final int action;

    public RsMotionEvent(MotionEvent e) {
        super(e.getX(), e.getY());
        action = e.getActionMasked();
    }

    /** MotionEvent.ACTION_DOWN, ACTION_UP, ... */
    public int getAction() {
        return action;
    }
}
