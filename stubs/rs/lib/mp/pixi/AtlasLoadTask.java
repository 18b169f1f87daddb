// Stand-in for the renderer's texture-atlas load (rs.lib.mp.pixi.AtlasLoadTask): a CompositeTask
// (subclasses add fonts and more) that reads no textures and finishes when its children have.
package rs.lib.mp.pixi;

import rs.core.task.CompositeTask;

public class AtlasLoadTask extends CompositeTask {
    private final PixiRenderer renderer;

    public AtlasLoadTask(PixiRenderer renderer) {
        this.renderer = renderer;
    }
}
