// Stand-in for the renderer's sprite-tree load (rs.lib.mp.pixi.SpriteTreeLoadTask): reads nothing;
// finishes on the renderer's thread (the main Handler) with a placeholder SpriteTree for the path.
package rs.lib.mp.pixi;

import android.os.Handler;
import android.os.Looper;
import rs.core.task.Task;

public class SpriteTreeLoadTask extends Task {
    private final PixiRenderer renderer;
    private final String path;
    private final int scale;
    private SpriteTree spriteTree;

    /** scale: the atlas resolution step (2 = the double-size atlas). */
    public SpriteTreeLoadTask(PixiRenderer renderer, String path, int scale) {
        this.renderer = renderer;
        this.path = path;
        this.scale = scale;
    }

    /** The loaded tree, null until the task has finished successfully. */
    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    @Override
    protected void doStart() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isRunning()) return;
            spriteTree = new SpriteTree(path);
            done();
        });
    }
}
