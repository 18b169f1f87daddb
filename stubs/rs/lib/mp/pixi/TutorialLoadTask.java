// Stand-in for the renderer's tutorial sprite-tree load (rs.lib.mp.pixi.TutorialLoadTask): a
// SpriteTreeLoadTask whose result is the placeholder tree.
package rs.lib.mp.pixi;

public class TutorialLoadTask extends SpriteTreeLoadTask {
    public TutorialLoadTask(PixiRenderer renderer, String path, int scale) {
        super(renderer, path, scale);
    }

    public SpriteTree getResult() {
        return getSpriteTree();
    }
}
