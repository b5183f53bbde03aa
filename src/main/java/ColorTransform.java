/**
 * Colour transform of a placed object: per channel c' = c * scale / 256 + offset, clamped to
 * 0..255. Mode bit 0 marks the scales as set, bit 1 the offsets. A new transform is the identity.
 */
class ColorTransform {
    int mode;
    int redScale = 256;
    int greenScale = 256;
    int blueScale = 256;
    int alphaScale = 256;
    int redOffset;
    int greenOffset;
    int blueOffset;
    int alphaOffset;

    ColorTransform() {
    }

    ColorTransform(ColorTransform other) {
        copyFrom(other);
    }

    void copyFrom(ColorTransform o) {
        mode = o.mode;
        redScale = o.redScale;
        greenScale = o.greenScale;
        blueScale = o.blueScale;
        alphaScale = o.alphaScale;
        redOffset = o.redOffset;
        greenOffset = o.greenOffset;
        blueOffset = o.blueOffset;
        alphaOffset = o.alphaOffset;
    }

    /** The solid colour of a painter. */
    void apply(GradientSpanPainter painter) {
        painter.setColor(transform(painter.color));
    }

    /** Every entry of a gradient painter's colour ramp. */
    void applyGradient(GradientSpanPainter painter) {
        int[] table = painter.colorTable;
        for (int i = 0; i < table.length; i++) {
            table[i] = transform(table[i]);
        }
    }

    /**
     * One transform equal to applying stack[depth - 1] first and stack[0] last, as the colour
     * effects of nested groups apply from the innermost out.
     */
    static ColorTransform combine(ColorTransform[] stack, int depth) {
        ColorTransform result = new ColorTransform(stack[depth - 1]);
        for (int i = depth - 2; i >= 0; i--) {
            ColorTransform outer = stack[i];
            result.redOffset = outer.redScale * result.redOffset / 256 + outer.redOffset;
            result.greenOffset = outer.greenScale * result.greenOffset / 256 + outer.greenOffset;
            result.blueOffset = outer.blueScale * result.blueOffset / 256 + outer.blueOffset;
            result.alphaOffset = outer.alphaScale * result.alphaOffset / 256 + outer.alphaOffset;
            result.redScale = outer.redScale * result.redScale / 256;
            result.greenScale = outer.greenScale * result.greenScale / 256;
            result.blueScale = outer.blueScale * result.blueScale / 256;
            result.alphaScale = outer.alphaScale * result.alphaScale / 256;
            result.mode |= outer.mode;
        }
        return result;
    }

    int transform(int argb) {
        int a = channel(argb >>> 24, alphaScale, alphaOffset);
        int r = channel(argb >> 16 & 255, redScale, redOffset);
        int g = channel(argb >> 8 & 255, greenScale, greenOffset);
        int b = channel(argb & 255, blueScale, blueOffset);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int channel(int c, int scale, int offset) {
        c = c * scale / 256 + offset;
        return c < 0 ? 0 : c > 255 ? 255 : c;
    }
}
