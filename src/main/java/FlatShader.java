/**
 * Fills triangle spans with the filtered light sample alone, using the same edge, depth and
 * coverage split as the other span fillers. fillSpan steps three edge values and the interpolants
 * per pixel. Pixels inside all edges get the sample written to colorBuffer under a fixed 0x7f top
 * byte. Flagged pixels whose depth lies inside their spanRange pair get a coverage weight, and
 * become a fragment when partly covered or a full write when fully covered.
 */
public final class FlatShader extends TexturedPolygonRenderer {

    FlatShader() {
        activeMask = 2;
    }

    /**
     * In strict mode a count of zero or less still draws the pixel at start.
     */
    final void fillSpan(int start, int count, int column, int row) {
        boolean strict = Renderer.strictMode;
        int end = start + count;
        int normalA = edgeNormAx * column + edgeNormAy * row + edgeOffsetA;
        int normalB = edgeNormBx * column + edgeNormBy * row + edgeOffsetB;
        int normalC = edgeNormCx * column + edgeNormCy * row + edgeOffsetC;
        int pixel = start;
        // in strict mode the first pixel is drawn before the span end is tested
        boolean testEnd = !strict;
        while (!testEnd || pixel < end) {
            testEnd = true;
            float depth = depthValue;
            if (!(depth < depthValues[pixel])) {
                int bmask = 1 << (pixel & 0x1f);
                int index = pixel >> 5;
                boolean writeFull;
                if ((occupancyMask[index] & bmask) != 0 && depth > spanRange[pixel << 1]
                        && depth < spanRange[(pixel << 1) + 1]) {
                    // pixel on an edge tile: partial coverage goes to the pipeline
                    writeFull = false;
                    if (normalA >= -34800 && normalB >= -34800 && normalC >= -34800) {
                        int weight = coverageMask(normalA, normalB, normalC);
                        if (weight == 65535) {
                            writeFull = true;
                        } else if (weight != 0) {
                            int r, g, b;
                            int popCount = TexturedPolygonRenderer.coverageCount(weight);
                            // Partial pixels are sampled with the weight through
                            // sampleFilteredMasked. Their channels go to the fragment as 0 to 255
                            // values with no popCount scaling.
                            int result = sampleFilteredMasked(lightPixels, true, weight);
                            r = (result & 0xff0000) >> 16;
                            g = (result & 0xff00) >> 8;
                            b = result & 0xff;
                            fragments.addFragmentArgb(pixel, depth,
                                                   popCount << 4, 255,
                                                   r, g, b,
                                                   weight, this);
                            writeFull = strict && normalA >= 0 && normalB >= 0 && normalC >= 0;
                        }
                    }
                } else {
                    writeFull = normalA >= 0 && normalB >= 0 && normalC >= 0;
                }
                if (writeFull) {
                    int result = sampleFiltered(lightPixels, true);
                    // The sample is stored with no blending; only the top byte is OR'd in, and the
                    // depth and blockFlags bit are updated with it.
                    colorBuffer[pixel] = 0x7f000000 | result;
                    depthValues[pixel] = depth;
                    blockFlags[index] = blockFlags[index] | bmask;
                }
            }

            // texU and texV still advance even though this loop does not read them, so all
            // interpolants stay in step.
            pixel++;
            column++;
            depthValue += dzdx;
            texU += duDx;
            texV += dvDx;
            lightU += lightDuDx;
            lightV += lightDvDx;
            normalA += edgeNormAx;
            normalB += edgeNormBx;
            normalC += edgeNormCx;
        }
    }
}
