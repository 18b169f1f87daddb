// Stand-in for the renderer's text field factory (rs.lib.mp.pixi.TextFieldFactory; was
// r7.TextFieldFactory).
package rs.lib.mp.pixi;

public final class TextFieldFactory {
    private TextFieldFactory() {
    }

    public static TextField create(TextStyle style) {
        return new TextField(style);
    }
}
