/*
 * Scene node that shows a text field defined by an EditTextTag. refresh resolves the tag's
 * variable by name from the root and passes a changed value to the binding. setText stores the
 * string and gives every character the label's single format. getTextWidth and getTextHeight
 * measure that text with the first character's font and the tag's word breaks. Multiline labels
 * take their local and hit bounds from those measurements; single-line ones use the tag's fixed
 * shapeBounds.
 */
import java.awt.Point;
import java.util.Vector;

public class TextLabel extends SceneNode
{
    /**
     * The tag supplies the variable name, format, bounds, layout, word breaks and default font.
     */
    EditTextTag owner;
    PropertyBinding binding;

    /**
     * An empty name means refresh performs no lookup.
     */
    String variableName;
    /**
     * The text given to the last setText call; refresh compares against it so unchanged text is
     * not set again.
     */
    String lastText;

    Vector items = new Vector(1, 5);

    /**
     * Character count of lastText; zero makes both measurements return 0.
     */
    int length;

    /**
     * One slot per character, all pointing at the same format after setText.
     */
    TextFormat[] formats;

    /**
     * The tag's own format object, not a copy, so changes made through it also show on the tag.
     */
    TextFormat format;

    java.util.function.Consumer sink;

    TextLabel(blaze3d host, SceneGroup group, PropertyBinding propBinding, int depth, Sprite sprite, int frame)
    {
        super(host, group, propBinding.tag, depth, sprite, frame);
        owner = propBinding.tag;
        binding = propBinding;
        variableName = owner.variableName;
        format = owner.format;
    }

    void refresh(boolean redraw)
    {
        // The name is resolved from the root of the binding's parent and turned into a string.
        // setValue is called only when that string differs from lastText, and the inherited
        // refresh runs in every case.
        if (!variableName.equals(""))
        {
            String val = variableName;
            val = binding.parent.getRoot().resolveByName(val, false).toString();
            if (!val.equals(lastText))
            {
                binding.setValue(val);
            }
        }
        super.refresh(redraw);
    }

    void buildEdges()
    {
        // Edges already present are kept; otherwise the tag lays out text into this label.
        if (edges != null)
        {
            return;
        }
        owner.layoutText(this);
    }

    void updateRegion(RegionList regions)
    {
        // The current bounds are added to the region list before the binding is unlinked.
        regions.add(super.bounds);
        binding.unlink();
    }

    boolean hitTest(Point point, boolean modifier)
    {
        // A hit needs non-null bounds that contain the point; modifier is not consulted.
        if (super.bounds != null && super.bounds.contains(point))
        {
            return true;
        }
        return false;
    }

    /**
     * Example: "Hi" gives length 2 and formats of two entries, both the label's format, followed
     * by one markDirty call.
     */
    void setText(String value)
    {
        boolean strict = Renderer.strictMode;
        lastText = value;
        length = value.length();
        formats = new TextFormat[length];
        // The default font is stored in the shared format object, so the tag's format gets it too.
        if (format.font == null)
        {
            format.font = owner.dictionary.getDefaultFont();
        }
        int glyphIndex = 0;
        // With strictMode off, checkEnd starts true, so the bound is tested before slot 0 is
        // written and empty text writes nothing.
        boolean checkEnd = strict ? false : true;
        while (true)
        {
            if (checkEnd)
            {
                if (glyphIndex < length)
                {
                    checkEnd = false;
                    continue;
                }
                markDirty();
                if (!strict)
                {
                    return;
                }
            }
            else
            {
                formats[glyphIndex] = format;
            }
            glyphIndex++;
            checkEnd = true;
        }
    }

    Bounds getLocalBounds()
    {
        // Example for multiline text measuring 100 wide and 24 high: Bounds(0, 0, 2000, 560),
        // where 4 is added to the height before scaling by 20.
        if (owner.multiline)
        {
            return new Bounds(0, 0, getTextWidth() * 20, (getTextHeight() + 4) * 20);
        }
        return owner.shapeBounds;
    }

    Bounds updateHitBounds()
    {
        // The result is both stored in bounds and returned.
        if (owner != null && owner.multiline)
        {
            super.bounds = super.finalTransform.transformRect(new Bounds(0, 0, getTextWidth() * 20, (getTextHeight() + 4) * 20));
            // In strict mode the measured box is replaced by the tag's shapeBounds.
            if (Renderer.strictMode)
            {
                super.bounds = super.finalTransform.transformRect(owner.shapeBounds);
            }
        }
        else
        {
            // The node's constructor calls this before owner is set; layout is the same definition.
            super.bounds = super.finalTransform.transformRect(layout.shapeBounds);
        }
        return super.bounds;
    }

    /**
     * Splits lastText into lines at the tag's word breaks and sums glyph advances for each line.
     * It keeps the widest line and returns it divided by 20. Only formats[0] is used for font and
     * size. Example: advance 512 at fontSize 240 adds 512 * 240 >> 10 = 120 per glyph.
     */
    int getTextWidth()
    {
        boolean strict = Renderer.strictMode;
        if (length == 0)
        {
            return 0;
        }
        FontTable fontTable = formats[0].font;
        if (fontTable == null)
        {
            return 0;
        }
        int fontSize = formats[0].fontSize;
        int width = 0;
        int lineEnd = 0;
        int lineStart = 0;
        // The tag is set to the first format before it computes any word break.
        owner.applyFormat(formats[0]);
        boolean checkEnd = strict ? false : true;
        while (true)
        {
            int lineWidth;
            if (checkEnd)
            {
                // Measuring stops once a line ends at the end of the text.
                if (lineEnd != lastText.length())
                {
                    checkEnd = false;
                    continue;
                }
                lineWidth = width / 20;
                if (!strict)
                {
                    return lineWidth;
                }
            }
            else
            {
                // findWordBreak returns where the line starting at lineEnd stops.
                lineEnd = owner.findWordBreak(lastText, lineEnd);
                lineWidth = 0;
            }
            int offset = lineStart;
            boolean checkOffset = strict ? false : true;
            while (true)
            {
                int c;
                if (checkOffset)
                {
                    if (offset < lineEnd)
                    {
                        checkOffset = false;
                        continue;
                    }
                    // At the line end, c carries the finished line width only for comparison with
                    // width.
                    c = lineWidth;
                    if (!strict)
                    {
                        if (c > width)
                        {
                            width = lineWidth;
                        }
                        // The next line begins where this one ended.
                        lineStart = lineEnd;
                        checkEnd = true;
                        break;
                    }
                }
                else
                {
                    c = lastText.charAt(offset);
                }
                // Codes beyond the font's table are measured as a space, and glyph index -1 adds
                // nothing.
                if (c >= fontTable.codeToGlyph.length)
                {
                    c = ' ';
                }
                int glyphIndex = fontTable.codeToGlyph[c];
                if (glyphIndex > -1)
                {
                    lineWidth += fontTable.advances[glyphIndex] * fontSize >> 10;
                }
                offset++;
                checkOffset = true;
            }
        }
    }

    /**
     * Counts lines by calling findWordBreak until it returns the text length, then returns
     * lineCount * lineHeight / 20. Three lines take three calls: the first two raise lineCount
     * from 1 to 3, and the third returns. Example: fontSize 240, ascent + descent 1100 and leading
     * 40 give 257 + 40 = 297, rounded to 300, so two lines give 30.
     */
    int getTextHeight()
    {
        if (length == 0)
        {
            return 0;
        }
        FontTable fontTable = formats[0].font;
        if (fontTable == null)
        {
            return 0;
        }
        int fontSize = formats[0].fontSize;
        int lineHeight = fontSize * (fontTable.descent + fontTable.ascent) >> 10;
        lineHeight += formats[0].leading;
        // Below size 360 the height is rounded to the nearest multiple of 20: (297 + 10) / 20 * 20
        // = 300.
        if (fontSize < 360)
        {
            lineHeight = (lineHeight + 10) / 20 * 20;
        }
        int lineCount = 1;
        int offset = 0;
        owner.applyFormat(formats[0]);
        boolean checkEnd = Renderer.strictMode ? false : true;
        while (true)
        {
            if (checkEnd)
            {
                offset = owner.findWordBreak(lastText, offset);
                if (offset == lastText.length())
                {
                    return lineCount * lineHeight / 20;
                }
                checkEnd = false;
                continue;
            }
            lineCount++;
            checkEnd = true;
        }
    }

}
