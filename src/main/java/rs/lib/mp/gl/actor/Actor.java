package rs.lib.mp.gl.actor;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscape.LandscapeView;
import math.Vector2;
import rs.core.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.PointerEvent;
import rs.lib.mp.spine.SpineObject;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;

/**
 * One scene actor: a landscape actor whose content is a spine object loaded from its asset
 * settings, and which runs one top script ([runScript]) ticked with the stage's frames.
 */
public class Actor extends LandscapeActor {
    private String assetPath = "";
    private String atlasName = "";
    private String[] skeletons = new String[0];
    private String animationName;
    private SpineObject spineObject;
    private boolean ready;
    private final List<Function1<? super Actor, Unit>> readyCallbacks = new ArrayList<>();
    private ActorScript script;
    private int mode;
    private int pose;
    public final Signal<PointerEvent> onTap = new Signal<>();

    public Actor(LandscapeView view) {
        super(view);
    }

    /** An actor showing an existing spine object; it is ready at once. */
    public Actor(LandscapeView view, SpineObject spine) {
        super(view, spine);
        spineObject = spine;
        ready = true;
    }

    public void setAssetPath(String value) {
        assetPath = value;
    }

    public void setDirectory(String value) {
        setAssetPath(value);
    }

    public String getAssetPath() {
        return assetPath;
    }

    public void setAtlasName(String value) {
        atlasName = value;
    }

    public String getAtlasName() {
        return atlasName;
    }

    public void setSkeletons(String[] value) {
        skeletons = value;
    }

    public void setSkeletonFiles(String[] value) {
        setSkeletons(value);
    }

    public void setAnimationName(String value) {
        animationName = value;
    }

    public void setDefaultAnimation(String value) {
        setAnimationName(value);
    }

    /**
     * Loads the spine object from the asset settings (the first skeleton file), shows it, starts
     * the default animation looping, then runs [onLoaded] and the waiting ready callbacks.
     */
    public void load(Function1<? super Actor, Unit> onLoaded) {
        if (ready && spineObject != null) {
            // Already loaded: keeps its spine.
            if (onLoaded != null) onLoaded.invoke(this);
            return;
        }
        SpineObject spine = new SpineObject();
        spine.setName(getName());
        if (skeletons.length > 0) spine.setSkeleton(skeletons[0]);
        if (animationName != null) spine.getState().setAnimation(0, animationName, true);
        spineObject = spine;
        setContent(spine);
        ready = true;
        if (onLoaded != null) onLoaded.invoke(this);
        List<Function1<? super Actor, Unit>> callbacks = new ArrayList<>(readyCallbacks);
        readyCallbacks.clear();
        for (Function1<? super Actor, Unit> c : callbacks) c.invoke(this);
    }

    public boolean isReady() {
        return ready;
    }

    /** Runs [block] now when the actor is loaded, else once it is. */
    public void whenReady(Function1<? super Actor, Unit> block) {
        if (ready && !isDisposed()) {
            block.invoke(this);
        } else {
            readyCallbacks.add(block);
        }
    }

    public void post(Function1<? super Actor, Unit> block) {
        whenReady(block);
    }

    /** Drops the callbacks still waiting for the load. */
    public void cancelActions() {
        readyCallbacks.clear();
    }

    public SpineObject getSpineObject() {
        return spineObject;
    }

    public SpineObject spineObject() {
        return spineObject;
    }

    public SpineObject getSpine() {
        return spineObject;
    }

    public SpineObject spine() {
        return spineObject;
    }

    /** The actor carrying the spine (itself), as a host actor is asked for. */
    public Actor getSpineActor() {
        return this;
    }

    /** The display node the actor sits in. */
    public DisplayObject getContainer() {
        return getParent();
    }

    /** World (x, y) of a bone of the spine, mirrored with the facing and scaled with the actor. */
    public Vector2 getBoneWorldPosition(String bone) {
        Vector2 p = spineObject.getSkeleton().getBonePosition(bone);
        float sign = getDirection() == 1 ? -1f : 1f;
        return new Vector2(getWorldX() + sign * p.getX() * getScale(), getWorldY() + p.getY() * getScale());
    }

    public ActorScript getScript() {
        return script;
    }

    /** Replaces the actor's top script: the old one is cancelled, the new one started. */
    public void runScript(ActorScript value) {
        ActorScript old = script;
        script = value;
        if (old != null && old != value) old.cancel();
        if (value != null) value.start();
    }

    public void setMode(int value) {
        mode = value;
    }

    public int getMode() {
        return mode;
    }

    public void setPose(int value) {
        pose = value;
    }

    public int getPose() {
        return pose;
    }

    public Signal<PointerEvent> getOnTap() {
        return onTap;
    }

    /** The frame: the spine advances (children), then the script. */
    @Override
    public void stageTick(long deltaMs) {
        super.stageTick(deltaMs);
        if (script != null) script.tick(deltaMs);
    }

    @Override
    protected void doDispose() {
        readyCallbacks.clear();
        if (script != null) script.cancel();
        script = null;
        super.doDispose();
    }
}
