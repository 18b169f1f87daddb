// Stand-in for a renderer text field (rs.lib.mp.pixi.TextField): keeps the text and alignment and
// measures it in a placeholder monospaced font (advance 0.5 and line height 1.2 of the style's
// size); draws nothing.
package rs.lib.mp.pixi;

public class TextField extends DisplayObject {
    private final TextStyle style;
    private String text = "";
    private int alignment;

    public TextField(TextStyle style) {
        this.style = style;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** 0 left, 1 centre, 2 right (as the label passes it). */
    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** Unscaled width of the longest line in pixels. */
    @Override
    public float getWidth() {
        int longest = 0;
        for (String line : text.split("\n", -1)) {
            longest = Math.max(longest, line.codePointCount(0, line.length()));
        }
        return longest * 0.5f * style.getSize();
    }

    /** Unscaled height of the text's lines in pixels (0 for no text). */
    @Override
    public float getHeight() {
        if (text.isEmpty()) return 0f;
        return text.split("\n", -1).length * 1.2f * style.getSize();
    }
}
