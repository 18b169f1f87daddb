// Stand-in for the native spine runtime's track entry (rs.lib.mp.spine.SpineTrackEntry): one
// animation on one track of a SpineAnimationState, with spine's timing (delay, track time, time
// scale, loop, mix) and its listener fed with spine-c event type codes (0 start, 1 interrupt,
// 2 end, 3 complete, 4 dispose, 5 user event).
package rs.lib.mp.spine;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int DISPOSE = 4;
    public static final int EVENT = 5;

    final SpineAnimationState state;
    final int trackIndex;
    final String animationName;
    final boolean isNull;
    boolean loop;
    boolean reverse;
    float delay;
    float trackTime;
    float trackLast = -1f;
    float nextTrackLast = -1f;
    float trackEnd = Float.MAX_VALUE;
    float timeScale = 1f;
    float alpha = 1f;
    float mixTime;
    float mixDuration;
    float animationStart;
    float animationEnd;
    float animationLast = -1f;
    float nextAnimationLast = -1f;
    SpineTrackEntry mixingFrom;
    SpineTrackEntry mixingTo;
    SpineTrackEntry next;
    boolean disposed;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private final ArrayList<Function0<Unit>> completeCallbacks = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, boolean isNull) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.isNull = isNull;
        animationEnd = isNull ? 0f : SpinePlaceholderData.getDuration(animationName);
    }

    /** The animation's name; null for the entry returned when the skeleton lacks the animation. */
    public String getAnimationName() {
        return animationName;
    }

    /** True when the skeleton has no such animation: the entry is not on any track. */
    public boolean isNull() {
        return isNull;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
    }

    /** Length of the animation in seconds (animationEnd - animationStart). */
    public float getTrackDuration() {
        return animationEnd - animationStart;
    }

    /** Seconds of track time left to the end of the animation (of the current loop when looping). */
    public float getTrackRemainingTime() {
        float duration = animationEnd - animationStart;
        if (duration == 0f) return 0f;
        float t = loop ? trackTime % duration : trackTime;
        return Math.max(0f, duration - t);
    }

    /** Plays the animation backwards (spine TrackEntry.reverse): kept for the pose, which is not drawn. */
    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    /** Mix weight of the entry (a negative value mixes the animation mirrored). */
    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float mixDuration) {
        this.mixDuration = mixDuration;
    }

    public float getAnimationStart() {
        return animationStart;
    }

    public float getAnimationEnd() {
        return animationEnd;
    }

    /** True once the track time has reached the animation's duration (the first loop is done). */
    public boolean isComplete() {
        return trackTime >= animationEnd - animationStart;
    }

    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() {
        return listener;
    }

    /** (state, event type code, entry, event name) for every event of this entry; "" as name for non-user events. */
    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener) {
        this.listener = listener;
    }

    /** Runs the callback on each complete event of this entry. */
    public void runOnComplete(Function0<Unit> callback) {
        if (isNull) return;
        completeCallbacks.add(callback);
    }

    /** Animation time of the entry for its track time. */
    float getAnimationTime() {
        if (loop) {
            float duration = animationEnd - animationStart;
            if (duration == 0f) return animationStart;
            return trackTime % duration + animationStart;
        }
        return Math.min(trackTime + animationStart, animationEnd);
    }

    void dispatch(int type, String eventName) {
        if (disposed) return;
        if (listener != null) {
            listener.invoke(state, type, this, eventName);
        }
        if (type == COMPLETE) {
            for (Function0<Unit> callback : new ArrayList<>(completeCallbacks)) {
                callback.invoke();
            }
        }
        if (type == DISPOSE) {
            disposed = true;
            listener = null;
            completeCallbacks.clear();
        }
    }
}
