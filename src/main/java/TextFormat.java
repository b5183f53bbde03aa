/**
 * Holds text styling that EditTextTag.applyFormat copies; defaults are size 240, align 0 (left)
 * and color -16777216.
 */
public class TextFormat
{
	int align;
	String alignName;
	int color;
	String fontName;
	FontTable font;
	int leading;
	int leftMargin;
	int rightMargin;
	int fontSize;

	TextFormat() {
		this.color = -65281;
		this.fontName = "";
		this.color = -16777216;
		this.fontSize = 240;
		this.align = 0;
		this.alignName = "left";
	}
}
