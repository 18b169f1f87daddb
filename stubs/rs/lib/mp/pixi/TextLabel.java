// Stand-in for a renderer UI text label (rs.lib.mp.pixi.TextLabel; was r7.TextLabel): a TextField
// made by TextLabelFactory for a layout.
package rs.lib.mp.pixi;

public class TextLabel extends TextField {
    public TextLabel(TextStyle style) {
        super(style);
    }
}
