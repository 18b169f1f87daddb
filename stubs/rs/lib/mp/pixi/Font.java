// Stand-in for a renderer font (rs.lib.mp.pixi): a typeface family name.
package rs.lib.mp.pixi;

public class Font {
    private final String family;

    public Font(String family) {
        this.family = family;
    }
}
