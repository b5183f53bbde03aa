/**
 * A per-face shading mode that TriangleRasterizer may put in place of a shader's own span fill.
 * The base mode fills spans the shader's way.
 */
abstract class ShadingMode {
    int lastCallCount;

    void bind(TriangleRasterizer rasterizer) {
    }

    boolean needsSample() {
        return false;
    }

    void setSample(int argb) {
    }

    boolean allowsSubdivision() {
        return true;
    }

    void setup(TexturedPolygonRenderer renderer) {
    }

    void begin(TexturedPolygonRenderer renderer) {
    }

    void renderSpan(int bufIndex, int count, int column, int row, TexturedPolygonRenderer renderer) {
        renderer.fillSpan(bufIndex, count, column, row);
    }
}
