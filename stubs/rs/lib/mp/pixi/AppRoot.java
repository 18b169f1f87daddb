// Stand-in for the renderer's root container of a stage (rs.lib.mp.pixi, the `stage.root` type):
// a container with the renderer and a background colour that is kept, not drawn.
package rs.lib.mp.pixi;

public class AppRoot extends Container {
    private final PixiRenderer renderer;
    private int backgroundColor;
    private final sound.SoundManager soundManager = new sound.SoundManager();
    private final KeeperController keeperController = new KeeperController();
    private java.util.List<Font> fonts;

    public AppRoot(PixiRenderer renderer) {
        this.renderer = renderer;
    }

    public PixiRenderer getRenderer() {
        return renderer;
    }

    public sound.SoundManager getSoundManager() {
        return soundManager;
    }

    public KeeperController getKeeperController() {
        return keeperController;
    }

    public java.util.List<Font> getFonts() {
        return fonts;
    }

    public void setFonts(java.util.List<Font> fonts) {
        this.fonts = fonts;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
}
