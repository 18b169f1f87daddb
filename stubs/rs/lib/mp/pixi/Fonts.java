// Stand-in for the renderer's font registry (rs.lib.mp.pixi.Fonts; was m7.Fonts): the default
// font is the platform's sans-serif.
package rs.lib.mp.pixi;

public final class Fonts {
    private static final Font DEFAULT = new Font("sans-serif");

    private Fonts() {
    }

    public static Font defaultFont() {
        return DEFAULT;
    }
}
