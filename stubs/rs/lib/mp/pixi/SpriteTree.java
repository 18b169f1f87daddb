// Stand-in for a loaded sprite tree (rs.lib.mp.pixi): the placeholder content of a sprite-tree
// load, naming the asset path it was loaded from; holds no textures.
package rs.lib.mp.pixi;

public class SpriteTree {
    private final String path;

    public SpriteTree(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
