/**
 * Shades triangle spans by adding a sampleBumped result to the filtered light sample around a
 * midpoint, using the same edge, depth and coverage split as the other span fillers. shadeEdge
 * derives per-triangle screen directions for u and v, each scaled to the strength option.
 * loadChannel1Level truncates them to ints and binds mapPixels from mip level 2. fillSpan passes
 * those ints to both bump samplers. Because fillSpan only sees the copies taken in
 * loadChannel1Level, shadeEdge must run before it for a triangle's gradients to reach its spans.
 */
public final class NormalMapShader extends TexturedPolygonRenderer {

    /**
     * Screen-space directions of increasing u and v, set by shadeEdge. Each pair has length
     * intensity, or both pairs are zero when the UV triangle is degenerate.
     */
    float dudx, dudy;
    float dvdx, dvdy;
    /**
     * Integer copies of the gradients, taken in loadChannel1Level and read by fillSpan.
     */
    int scaledDudx, scaledDudy;
    int scaledDvdx, scaledDvdy;

    float scale;

    /**
     * Limits the size warning to one print per shader.
     */
    boolean warned = false;

    /**
     * Holds mipmaps[0], bound in loadChannel0Level and handed to both bump samplers.
     */
    MipmapTexture normalMap;

    NormalMapShader() {
        activeMask = 3;
        dirty = true;
    }

    boolean supportsLevel(int level) {
        return level == 2;
    }

    /**
     * The strength key sets intensity and returns true. A negative value is stored as 0, and in
     * strict mode it is also passed on to the base class unclamped, whose result is then returned.
     * Other keys go straight to the base class.
     */
    synchronized boolean setOption(String key,
                                      float value,
                                      String desc,
                                      Object param) {
        if (key.equals("strength")) {
            intensity = value;
            if (intensity < 0) {
                intensity = 0;
                if (Renderer.strictMode) {
                    return super.setOption(key, value, desc, param);
                }
            }
            return true;
        }
        return super.setOption(key, value, desc, param);
    }

    /**
     * The result matches the base class's: false when it fails, true otherwise.
     */
    protected boolean prepareEdges(float[][] coords) {
        if (!super.prepareEdges(coords)) {
            return false;
        }
        return true;
    }

    void shadeEdge(float[] coords,
                   float x0, float y0,
                   float x1, float y1,
                   float x2, float y2) {

        float u0 = coords[texIndex0];
        float v0 = coords[texIndex0 + 1];
        float u1 = coords[texIndex1];
        float v1 = coords[texIndex1 + 1];
        float u2 = coords[texIndex2];
        float v2 = coords[texIndex2 + 1];

        float coordU1 = u1 - u0;
        float coordV1 = v1 - v0;
        float coordU2 = u2 - u0;
        float coordV2 = v2 - v0;

        // The gradients are zeroed first, so each early return leaves them at zero.
        dudx = dudy = dvdx = dvdy = 0;

        float v1len2 = coordU1 * coordU1 + coordV1 * coordV1;
        float v2len2 = coordU2 * coordU2 + coordV2 * coordV2;
        float lengthProduct = v1len2 * v2len2;
        // A UV triangle whose product of squared edge lengths is below 0.0001 is treated as
        // degenerate.
        if (lengthProduct < 1.0e-4f) {
            return;
        }

        float cross = coordU1 * coordV2 - coordV1 * coordU2;
        // cross squared over lengthProduct is the squared sine of the angle between the two UV
        // edges. This tests it against 0.000522 squared, so nearly parallel UV edges leave the
        // gradients at zero.
        float eps = lengthProduct * 0.000522f * 0.000522f;
        if (cross * cross < eps) {
            return;
        }

        // Each of these pairs the screen edges with the other UV edge's components, giving a
        // direction only; the scaling below sets the length. With UV edges (1,0) and (0,1) and
        // screen edges (10,0) and (0,10), u gets (10,0) and v gets (0,10).
        dudx = ((x1 - x0) * coordV2 - (x2 - x0) * coordV1);
        dudy = ((y1 - y0) * coordV2 - (y2 - y0) * coordV1);

        dvdx = ((x2 - x0) * coordU1 - (x1 - x0) * coordU2);
        dvdy = ((y2 - y0) * coordU1 - (y1 - y0) * coordU2);

        // Each factor rescales its vector to length intensity, so the example above ends as
        // (intensity,0) and (0,intensity).
        float scale0 = intensity / (float) Math.sqrt(dudx * dudx + dudy * dudy);
        float scale1 = intensity / (float) Math.sqrt(dvdx * dvdx + dvdy * dvdy);

        // This test holds when the UV cross product is negative, that is, for a mirrored UV
        // mapping, and then both vectors are flipped.
        if (coordU1 * coordV2 < coordU2 * coordV1) {
            scale0 = -scale0;
            scale1 = -scale1;
        }

        dudx *= scale0;
        dudy *= scale0;
        dvdx *= scale1;
        dvdy *= scale1;
    }

    void preRender() {
    }

    /**
     * Mip level 2's data becomes mapPixels. It must match lightPixels in length, or the level is
     * refused with false.
     */
    boolean loadChannel1Level(int level) {
        // With scale at 1, the conversion truncates toward zero: 2.7 becomes 2 and -2.7 becomes
        // -2. An intensity below 1 therefore leaves all four values at 0. The map fields and
        // scaled values are set even when the size check then fails.
        super.loadChannel1Level(level);
        mapPixels = mipmaps[2].levels[level];
        mapWidth = mipmaps[2].levelWidth(level);
        mapHeight = mipmaps[2].levelHeight(level);

        scale = 1;
        scaledDudx = (int) (dudx * scale);
        scaledDudy = (int) (dudy * scale);
        scaledDvdx = (int) (dvdx * scale);
        scaledDvdy = (int) (dvdy * scale);

        if (mapPixels.length != lightPixels.length) {
            if (!warned) {
                System.out.println("Warning: texture size != normal size, aborting nmqk");
                warned = true;
            }
            return false;
        }

        return true;
    }

    /**
     * The base loader is not called; this binds mipmaps[0] itself. The shifts grow with the level,
     * and roundingU is always half of 1 << shiftU: level 2 gives shiftU 18, subShiftU 10 and
     * roundingU 0x20000.
     */
    void loadChannel0Level(int level) {
        normalMap = mipmaps[0];
        texturePixels = normalMap.levels[level];
        textureWidth = normalMap.levelWidth(level);
        textureHeight = normalMap.levelHeight(level);
        texelCount = textureWidth * textureHeight;

        shiftU = 16 + level;
        subShiftU = 8 + level;
        roundingU = 0x8000 << level;
    }

    int getMode() {
        return 1;
    }

    /**
     * In strict mode a count of zero or less still draws the pixel at start.
     */
    final void fillSpan(int start, int count, int column, int row) {
        boolean strict = Renderer.strictMode;
        int normalA = edgeNormAx * column + edgeNormAy * row + edgeOffsetA;
        int normalB = edgeNormBx * column + edgeNormBy * row + edgeOffsetB;
        int normalC = edgeNormCx * column + edgeNormCy * row + edgeOffsetC;
        int end = start + count;
        int pixel = start;
        // in strict mode the first pixel is drawn before the span end is tested
        boolean testEnd = !strict;
        while (!testEnd || pixel < end) {
            testEnd = true;
            float depth = depthValue;
            if (!(depth < depthValues[pixel])) {
                // Each 32-bit word of occupancyMask and blockFlags holds one bit per pixel.
                int bmask = 1 << (pixel & 0x1f);
                int index = pixel >> 5;
                boolean writeFull;
                // An edge tile is a pixel whose bit is set and whose depth lies strictly inside
                // its stored pair at spanRange[2*pixel] and spanRange[2*pixel+1].
                if ((occupancyMask[index] & bmask) != 0 && depth > spanRange[pixel << 1]
                        && depth < spanRange[(pixel << 1) + 1]) {
                    // pixel on an edge tile: partial coverage goes to the pipeline
                    writeFull = false;
                    if (normalA >= -34800 && normalB >= -34800 && normalC >= -34800) {
                        int weight = coverageMask(normalA, normalB, normalC);
                        if (weight == 65535) {
                            writeFull = true;
                        } else if (weight != 0) {
                            // The bump sample is shifted left by one bit so that its channels fill
                            // the 0x1fe0000, 0x1fe00 and 0x1fe fields, each counting double
                            // against the light byte.
                            int normal = sampleBumpedMasked(mapPixels, normalMap,
                                    weight, lightWidth, lightHeight,
                                    scaledDudx, scaledDvdx,
                                    scaledDudy, scaledDvdy,
                                    column, row) << 1;
                            int color = sampleFilteredMasked(lightPixels, true, weight);
                            int popCount = coverageCount(weight);
                            // The midpoint and ceiling shrink with coverage. popCount 16 gives
                            // maxR 0x1000000 and a red ceiling of 0xff0000, as in the full path.
                            // popCount 8 gives 0x800000 and a ceiling of 0x7f0000, so r >> 16 is
                            // at most 127.
                            int maxR = popCount << 20;
                            int maxG = popCount << 12;
                            int maxB = popCount << 4;
                            int r = (normal & 0x1fe0000) + (color & 0xff0000) - maxR;
                            int g = (normal & 0x1fe00) + (color & 0xff00) - maxG;
                            int b = (normal & 0x1fe) + (color & 0xff) - maxB;
                            if (r < 0) {
                                r = 0;
                            }
                            if (r > maxR - 0x10000) {
                                r = maxR - 0x10000;
                            }
                            if (g < 0) {
                                g = 0;
                            }
                            if (g > maxG - 0x100) {
                                g = maxG - 0x100;
                            }
                            if (b < 0) {
                                b = 0;
                            }
                            if (b > maxB - 0x1) {
                                b = maxB - 0x1;
                            }
                            // The clamped fields are shifted down so that each channel reaches the
                            // fragment as a plain number.
                            fragments.addFragmentArgb(pixel, depth, popCount << 4, 255,
                                                   r >> 16,
                                                   g >> 8,
                                                   b,
                                                   weight, this);
                            writeFull = strict && normalA >= 0 && normalB >= 0 && normalC >= 0;
                        }
                    }
                } else {
                    writeFull = normalA >= 0 && normalB >= 0 && normalC >= 0;
                }
                if (writeFull) {
                    // The full path samples without weight or position. A red byte of 128 in the
                    // sample becomes 0x1000000 after the shift, which cancels the subtraction and
                    // leaves the light's red unchanged.
                    int normal = sampleBumped(mapPixels, normalMap,
                            lightWidth, lightHeight,
                            scaledDudx, scaledDvdx,
                            scaledDudy, scaledDvdy) << 1;
                    int result = sampleFiltered(lightPixels, true);
                    int r = (result & 0xff0000) + (normal & 0x1fe0000) - 0x1000000;
                    int g = (result & 0xff00) + (normal & 0x1fe00) - 0x10000;
                    int b = (result & 0xff) + (normal & 0x1fe) - 0x100;
                    if (b < 0) {
                        b = 0;
                    }
                    if (b > 0xff) {
                        b = 0xff;
                    }
                    if (g < 0) {
                        g = 0;
                    }
                    if (g > 0xff00) {
                        g = 0xff00;
                    }
                    if (r < 0) {
                        r = 0;
                    }
                    if (r > 0xff0000) {
                        r = 0xff0000;
                    }
                    // A full write always stores 0x7f in the top byte, and the depth and the
                    // pixel's blockFlags bit are updated with it.
                    colorBuffer[pixel] = 0x7f000000 | r | g | b;
                    depthValues[pixel] = depth;
                    blockFlags[index] = blockFlags[index] | bmask;
                }
            }

            // Every interpolant must advance together. row stays fixed along the span.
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
