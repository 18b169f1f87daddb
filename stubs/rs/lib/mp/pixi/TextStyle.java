// Stand-in for a renderer text style (rs.lib.mp.pixi.TextStyle; was r7.TextStyle): font and size
// in pixels.
package rs.lib.mp.pixi;

public class TextStyle {
    private final Font font;
    private final int size;

    public TextStyle(Font font, int size) {
        this.font = font;
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
