// Stand-in for the renderer's text styles (rs.lib.mp.pixi.TextStyles): the current UI style is the
// default font at 14 sp of the device's display.
package rs.lib.mp.pixi;

import android.content.res.Resources;

public final class TextStyles {
    private TextStyles() {
    }

    public static TextStyle current() {
        float sp = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return new TextStyle(Fonts.defaultFont(), Math.round(14 * sp));
    }
}
