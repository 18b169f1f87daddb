// Stand-in for the renderer's UI label factory (rs.lib.mp.pixi.TextLabelFactory; was
// r7.TextLabelFactory): a label in the default font at unit size, so its scale is its pixel size.
package rs.lib.mp.pixi;

import landscape.LayoutContext;

public final class TextLabelFactory {
    private TextLabelFactory() {
    }

    public static TextLabel createTextLabel(LayoutContext layoutContext) {
        return new TextLabel(new TextStyle(Fonts.defaultFont(), 1));
    }
}
