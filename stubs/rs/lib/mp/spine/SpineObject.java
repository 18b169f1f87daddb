// Stand-in for the native spine runtime's display object (rs.lib.mp.spine.SpineObject): a
// DisplayObject holding a placeholder skeleton and a SpineAnimationState that advances with the
// stage's frames (while playing and while the renderer's spine managers play); keeps colour
// transforms, attachments and slot-attached skeletons; draws nothing.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

public class SpineObject extends DisplayObject {
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private String skeletonFile;
    private boolean playing = true;
    private boolean useCulling = true;
    private float defaultMix;
    private float[] pendingColorTransform = identity();
    private float[] colorTransform = identity();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, String> attachments = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();

    private static float[] identity() {
        return new float[]{1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    }

    public SpineAnimationState getState() {
        return state;
    }

    public SpineSkeleton getSkeleton() {
        return skeleton;
    }

    public SpineBone findBone(String name) {
        return skeleton.findBone(name);
    }

    public math.Vector2 getBonePosition(String name) {
        return skeleton.getBonePosition(name);
    }

    /** The facing the skeleton is drawn with: 1 when mirrored (towards -x), else 2. */
    public int getDirection() {
        return getScaleX() < 0 ? 1 : 2;
    }

    /** Switches to another skeleton file of the same atlas (placeholder data: same animations). */
    public void setSkeleton(String file) {
        skeletonFile = file;
    }

    public boolean isLoaded() {
        return !isDisposed();
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        return state.setAnimation(trackIndex, name, loop);
    }

    /** add = true queues after the track's last entry (spine addAnimation, delay 0). */
    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean add) {
        return add ? state.addAnimation(trackIndex, name, loop, 0f) : state.setAnimation(trackIndex, name, loop);
    }

    /** Advances the animation state by delta seconds and fires its events; 0 applies new entries. */
    public void update(float delta) {
        if (isDisposed()) return;
        state.update(delta);
        state.apply();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** While not playing, the frames don't advance the animations (update still does). */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setUseCulling(boolean useCulling) {
        this.useCulling = useCulling;
    }

    /** Mix duration in seconds between an entry and the next one on its track. */
    public float getDefaultMix() {
        return defaultMix;
    }

    public void setDefaultMix(float defaultMix) {
        this.defaultMix = defaultMix;
    }

    /** The 8-float transform (rgba multipliers, rgba offsets) to edit in place before applyColorTransform. */
    public float[] requestColorTransform() {
        return pendingColorTransform;
    }

    public void applyColorTransform() {
        colorTransform = pendingColorTransform.clone();
    }

    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] ct) {
        pendingColorTransform = ct.clone();
        colorTransform = ct.clone();
    }

    public void setSlotColorTransform(String slot, float[] ct) {
        setSlotColorTransform(slot, ct, false);
    }

    /** combine = true multiplies the slot transform by the object's transform. */
    public void setSlotColorTransform(String slot, float[] ct, boolean combine) {
        float[] value = ct.clone();
        if (combine) {
            for (int i = 0; i < 4; i++) {
                value[i] = ct[i] * colorTransform[i];
                value[i + 4] = ct[i + 4] + colorTransform[i + 4];
            }
        }
        slotColorTransforms.put(slot, value);
    }

    public float[] getSlotColorTransform(String slot) {
        return slotColorTransforms.get(slot);
    }

    /** "" removes the slot's attachment. */
    public void setAttachment(String slot, String attachmentName) {
        if (attachmentName == null || attachmentName.isEmpty()) {
            attachments.remove(slot);
        } else {
            attachments.put(slot, attachmentName);
        }
    }

    public String getAttachment(String slot) {
        return attachments.get(slot);
    }

    /** Shows another skeleton in a slot of this one; the eight floats and the flag place it (unused here). */
    public void attachSkeletonToSlot(String slot, String name, float p1, float p2, float p3, float p4,
                                     float p5, float p6, float p7, float p8, boolean flag, SpineObject child) {
        slotSkeletons.put(slot, child);
    }

    public void removeSkeletonFromSlot(String slot) {
        slotSkeletons.remove(slot);
    }

    public SpineObject getSlotSkeleton(String slot) {
        return slotSkeletons.get(slot);
    }

    @Override
    public void stageTick(long deltaMs) {
        if (!playing) return;
        Stage stage = getStage();
        if (stage != null && !stage.getRenderer().isSpinePlay()) return;
        update(deltaMs / 1000f);
    }

    @Override
    protected void doDispose() {
        state.dispose();
        slotSkeletons.clear();
    }
}
