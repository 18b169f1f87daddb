// Stand-in for the pixi renderer's container node (rs.lib.mp.pixi.Container): an ordered list of
// child nodes with lookup by name; draws nothing.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    /** Adds on top; a node that has another parent is moved here. */
    public void addChild(DisplayObject child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        child.parent = this;
        children.add(child);
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    /** Direct child with that name, or null. */
    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
        }
        return null;
    }

    /** Depth-first search of the whole subtree, or null. */
    public DisplayObject getChildByNameOrNullRecursive(String name) {
        DisplayObject found = getChildByName(name);
        if (found != null) return found;
        for (DisplayObject child : children) {
            if (child instanceof Container) {
                found = ((Container) child).getChildByNameOrNullRecursive(name);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void disposeChildren() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
        children.clear();
    }

    @Override
    protected void doDispose() {
        disposeChildren();
    }

    /** Passes the frame to the children (a copy, so they may add or remove nodes meanwhile). */
    @Override
    public void stageTick(long deltaMs) {
        for (DisplayObject child : new ArrayList<>(children)) {
            if (child.parent == this && !child.isDisposed()) {
                child.stageTick(deltaMs);
            }
        }
    }
}
