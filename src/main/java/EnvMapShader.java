/**
 * Fills triangle spans by mixing a base texture sample and an environment sample with a weight
 * from the light sample's top byte, then adding the light colour around a midpoint and clamping
 * each channel. fillSpan steps three edge values, depth and texture coordinates across the span.
 * Pixels inside all edges are written straight to colorBuffer and depthValues. Flagged pixels
 * whose depth lies inside their spanRange pair get a coverageMask weight and become either a full
 * write or a scaled fragment handed to fragments. getLevelMask runs edge detection once on mipmaps
 * 3 and 1, and loadChannel0Level takes the environment data from mipmap 3.
 */
public final class EnvMapShader extends TexturedPolygonRenderer {

    EnvMapShader() {
        activeMask = 0x3;
        dirty = true;
    }

    /**
     * Mipmaps 3 and 1 are each processed once, and a null slot is skipped. ready is set before
     * detectEdges runs, so later calls skip that mipmap. The result is 1 in every case.
     */
    int getLevelMask() {

        if (mipmaps[3] != null && !mipmaps[3].ready) {
            MipmapTexture envMap = mipmaps[3];
            envMap.ready = true;
            detectEdges(envMap, 12, 4, 2, 4, 1);
        }

        if (mipmaps[1] != null && !mipmaps[1].ready) {
            mipmaps[1].ready = true;
            detectEdges(mipmaps[1], 200, 4, 2, 4, 1);
            mipmaps[1].clearBorderFlags();
        }

        return 1;
    }

    /**
     * mipmaps[3] is read without a null check, so it must be present and hold the requested level.
     */
    void loadChannel0Level(int level) {
        super.loadChannel0Level(level);
        // envPixels always comes from mipmaps[3] at the same level. A width mismatch only prints
        // a warning, and rendering goes on.
        envPixels = mipmaps[3].levels[level];

        if ((mipmaps[3].width3 != mipmaps[0].width3)) {
            System.out.println("Warning: shdtxppl env maps differ in size");
        }
    }

    /**
     * start and count index the buffers, and column and row place the first pixel for the edge
     * values. In strict mode a count of zero or less still draws the pixel at start.
     */
    final void fillSpan(int start, int count, int column, int row) {
        boolean strict = Renderer.strictMode;
        int pixel = start;
        int end = pixel + count;
        // Each edge value is evaluated once here and then raised by its x coefficient per pixel,
        // so the loop needs no multiplications.
        int normalA = edgeNormAx * column + edgeNormAy * row + edgeOffsetA;
        int normalB = edgeNormBx * column + edgeNormBy * row + edgeOffsetB;
        int normalC = edgeNormCx * column + edgeNormCy * row + edgeOffsetC;
        // in strict mode the first pixel is drawn before the span end is tested
        boolean testEnd = !strict;
        while (!testEnd || pixel < end) {
            testEnd = true;
            float depth = depthValue;
            // Only a strictly smaller depth rejects the pixel; an equal depth passes, as does a
            // NaN on either side.
            if (!(depth < depthValues[pixel])) {
                // Pixel 37, for example, maps to word 1 and bit 5 of occupancyMask and blockFlags.
                int bmask = 1 << (pixel & 0x1f);
                int index = pixel >> 5;
                boolean writeFull;
                if ((occupancyMask[index] & bmask) != 0 && depth > spanRange[pixel << 1]
                        && depth < spanRange[(pixel << 1) + 1]) {
                    // pixel on an edge tile: partial coverage goes to the pipeline
                    writeFull = false;
                    // Below -34800 on any edge, no coverage is computed and the pixel gets neither
                    // a fragment nor a write.
                    if (normalA >= -34800 && normalB >= -34800 && normalC >= -34800) {
                        int weight = coverageMask(normalA, normalB, normalC);
                        // A weight of 65535 sends the pixel down the full-write path; a weight of
                        // 0 leaves it untouched.
                        if (weight == 65535) {
                            writeFull = true;
                        } else if (weight != 0) {
                            int popCount = TexturedPolygonRenderer.coverageCount(weight);
                            int result = sampleFiltered(lightPixels, false);
                            // factor1 is the low 7 bits of the texel's top byte, 0 to 127. The two
                            // factors always sum to 128, so the >> 7 divides by that total. With
                            // factor1 at 32, the result is a quarter of the texturePixels sample
                            // and three quarters of the envPixels sample.
                            int factor1 = 0x7f & (result >>> 24);
                            int factor2 = 128 - factor1;
                            int textureSample = sampleBaseTexture(texturePixels);
                            int envSample = sampleBaseTexture(envPixels);
                            int blendR = ((textureSample & 0x01fe0000) * factor1 +
                                    (envSample & 0x01fe0000) * factor2) >> 7;
                            int blendG = ((textureSample & 0x0001fe00) * factor1 +
                                    (envSample & 0x0001fe00) * factor2) >> 7;
                            int blendB = ((textureSample & 0x000001fe) * factor1 +
                                    (envSample & 0x000001fe) * factor2) >> 7;
                            // The blended field sits one bit above the light's byte, so it counts
                            // double, and 0x1000000 is 128 in that field. A blended red of 128
                            // cancels the subtraction and leaves the light's red as it is; lower
                            // values darken it and higher ones brighten it. The clamps then keep
                            // each channel inside its byte.
                            int r = (blendR & 0x01fe0000) + (result & 0xff0000) - 0x1000000;
                            int g = (blendG & 0x0001fe00) + (result & 0xff00) - 0x10000;
                            int b = (blendB & 0x000001fe) + (result & 0xff) - 0x100;
                            if (r < 0) {
                                r = 0;
                            }
                            if (r > 0xff0000) {
                                r = 0xff0000;
                            }
                            if (g < 0) {
                                g = 0;
                            }
                            if (g > 0xff00) {
                                g = 0xff00;
                            }
                            if (b < 0) {
                                b = 0;
                            }
                            if (b > 0xff) {
                                b = 0xff;
                            }
                            // Each channel is scaled by popCount over 16: a red of 0x800000 with
                            // popCount 8 gives 128 * 8 / 16 = 64.
                            r = (r * popCount) >> 20;
                            g = (g * popCount) >> 12;
                            b = (b * popCount) >> 4;
                            fragments.addFragmentArgb(pixel, depth, popCount << 4, 255,
                                                   r,
                                                   g,
                                                   b,
                                                   weight, this);
                            // After a partial fragment, strict mode also writes the pixel in full
                            // when it lies inside all three edges.
                            writeFull = strict && normalA >= 0 && normalB >= 0 && normalC >= 0;
                        }
                    }
                } else {
                    // Pixels off the edge tiles are written only when inside all three edges, with
                    // no coverage test.
                    writeFull = normalA >= 0 && normalB >= 0 && normalC >= 0;
                }
                if (writeFull) {
                    int result = sampleFiltered(lightPixels, false);
                    int factor1 = 0x7f & (result >>> 24);
                    int factor2 = 128 - factor1;
                    int textureSample = sampleBaseTexture(texturePixels);
                    int envSample = sampleBaseTexture(envPixels);

                    int blendR = ((textureSample & 0x01fe0000) * factor1 +
                            (envSample & 0x01fe0000) * factor2) >> 7;
                    int blendG = ((textureSample & 0x0001fe00) * factor1 +
                            (envSample & 0x0001fe00) * factor2) >> 7;
                    int blendB = ((textureSample & 0x000001fe) * factor1 +
                            (envSample & 0x000001fe) * factor2) >> 7;
                    int r = (blendR & 0x01fe0000) + (result & 0xff0000) - 0x1000000;
                    int g = (blendG & 0x0001fe00) + (result & 0xff00) - 0x10000;
                    int b = (blendB & 0x000001fe) + (result & 0xff) - 0x100;
                    if (r < 0) {
                        r = 0;
                    }
                    if (r > 0xff0000) {
                        r = 0xff0000;
                    }
                    if (g < 0) {
                        g = 0;
                    }
                    if (g > 0xff00) {
                        g = 0xff00;
                    }
                    if (b < 0) {
                        b = 0;
                    }
                    if (b > 0xff) {
                        b = 0xff;
                    }
                    // A full write always stores 0x7f in the top byte, and the depth and the
                    // pixel's blockFlags bit are updated with it.
                    colorBuffer[pixel] = 0x7f000000 | r | g | b;
                    depthValues[pixel] = depth;
                    blockFlags[index] = blockFlags[index] | bmask;
                }
            }
            // Every interpolant steps by its x increment so that the next pixel sees its own
            // values.
            pixel++;
            column++;
            texU += duDx;
            texV += dvDx;
            lightU += lightDuDx;
            lightV += lightDvDx;
            depthValue += dzdx;
            normalA += edgeNormAx;
            normalB += edgeNormBx;
            normalC += edgeNormCx;
        }
    }
}
