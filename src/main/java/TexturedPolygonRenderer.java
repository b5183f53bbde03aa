/*
 * Rasterizes a textured triangle on top of the TriangleRasterizer base class.
 * Up to three texture channels (main texture, light map and a third map) are
 * interpolated linearly across the triangle in 16.16 fixed point.
 *
 * Derivative classes use the sampling helpers of this class to fetch the
 * texels that make up the final rasterization result.
 */
abstract class TexturedPolygonRenderer extends TriangleRasterizer {
    protected TexturedPolygonRenderer() {
        super();
        texCoords2 = null;
        texCoords1 = null;
        texCoords0 = null;
        edgeNormY = new float[3];
        edgeNormX = new float[3];
        edgeOffset = new float[3];
    }

    /**
     * Hook run before the gradients and levels are set up; empty here.
     */
    void preRender() {

    }

    /*
     * Stores the texture coordinate arrays of the three channels and resets
     * the fill value.
     */
    protected boolean prepareEdges(float coords[][]) {
        // Fill value fillSpan writes for every kept pixel.
        fillColor = 0x7fff00ff;
        texCoords0 = coords[0];
        texCoords1 = coords[1];
        texCoords2 = coords[2];
        return true;
    }

    void releaseIndices() {
        super.releaseIndices();
        lightPixels = null;
        mapPixels = null;
    }

    void release() {
        lightPixels = null;
        mapPixels = null;
        envPixels = null;
        texturePixels = null;
        super.release();
    }

    /*
     * Writes one span pixel by pixel: a pixel that passes the depth test and
     * lies inside the triangle edges gets the fill value, its depth and its
     * coverage bit.
     */
    void fillSpan(int dstIndex, int size, int srcIndex, int baseIndex) {
        int l2 = dstIndex + size;
        int l3 = dstIndex;
        while (l3 < l2) {
            // Pixels with a smaller depth than stored are rejected; ties overwrite. Every path
            // advances the column and the depth.
            if (depthValue < depthValues[l3]) {
                l3++;
                srcIndex++;
                depthValue += super.dzdx;
            } else if (!isInsideEdgesAt(srcIndex, baseIndex)) {
                l3++;
                srcIndex++;
                depthValue += super.dzdx;
            } else {
                colorBuffer[l3] = fillColor;
                depthValues[l3] = depthValue;
                // Pixel l3 is bit l3 & 31 of word l3 >> 5; for example, pixel 70 is bit 6 of word
                // 2.
                blockFlags[l3 >> 5] |= 1 << (l3 & 0x1f);
                l3++;
                srcIndex++;
                depthValue += super.dzdx;
            }
        }
    }

    private final static int computeMipLevel(int i, int i_0_, int i_1_,
            int i_2_, int i_3_, int i_4_) {
        i = (i + i_1_) >> 1;
        i_0_ = (i_0_ + i_2_) >> 1;
        // Averages the x and y steps, then each quartering of the scaled squared length above
        // 65536 adds one level, up to i_3_.
        int i_5_ = ((i >> 8) * (i >> 8) + (i_0_ >> 8) * (i_0_ >> 8)) * 2 >> 6;
        int i_6_ = 0;
        for (/**/; i_6_ < i_3_; i_6_++) {
            if (i_5_ > 65536) {
                i_5_ >>= 2;
            } else
                break;
        }
        return i_6_;
    }

    final static float absValue(float f) {
        return f > 0.0F ? f : -f;
    }

    /*** UTILITY METHODS ***/
    void loadChannel0Level(int i) {
        MipmapTexture texture = mipmaps[0];
        texturePixels = texture.levels[i];
        textureWidth = texture.levelWidth(i);
        textureHeight = texture.levelHeight(i);
        texelCount = textureWidth * textureHeight;
        // At level i a texel spans 1 << (16 + i) units of 16.16 level-0 coordinates, subShift
        // takes the 8-bit fraction, and rounding is half a texel. For example, u = 0x50000 at
        // level 2 is texel 1.
        shiftU = 16 + i;
        subShiftU = 8 + i;
        roundingU = 32768 << i;
    }

    boolean loadChannel1Level(int i) {
        MipmapTexture texture = mipmaps[1];
        lightPixels = texture.levels[i];
        lightWidth = texture.levelWidth(i);
        lightHeight = texture.levelHeight(i);
        lightTexelCount = lightWidth * lightHeight;
        shiftV = 16 + i;
        subShiftV = 8 + i;
        roundingV = 32768 << i;
        return true;
    }

    void loadChannel2Level(int i) {
        MipmapTexture texture = mipmaps[2];
        mapPixels = texture.levels[i];
        mapWidth = texture.levelWidth(i);
        mapHeight = texture.levelHeight(i);
        mapTexelCount = mapWidth * mapHeight;
        shiftW = 16 + i;
        subShiftW = 8 + i;
        roundingW = 32768 << i;
    }

    final void drawBatch(int i, int[] is, float[][] fs, int i_15_) {
        /*** checking depth gradients ***/
        float f = geometry.invRange;
        // Set when either depth step exceeds geometry.invRange in magnitude.
        if (super.dzdx > f || super.dzdx < -f
                || super.dzdy > f || super.dzdy < -f)
            steepDepth = true;
        else
            steepDepth = false;
        activeChannels = 0;
        if (texCoords0 != null)
            activeChannels |= 1;
        if (texCoords1 != null)
            activeChannels |= 2;
        if (texCoords2 != null)
            activeChannels |= 4;
        // Every channel bit in activeMask needs coordinates or the triangle is skipped. Channels
        // with coordinates but not in the mask are dropped.
        if ((activeMask & activeChannels) != activeMask)
            return;
        activeChannels &= activeMask;
        /*** extracting texture information from coordinates ***/
        int textureLevel = 0;
        int lightLevel = 0;
        int mapLevel = 0;
        spanCount = 0;
        /*** main texture ***/
        if ((activeChannels & 1) != 0) {
            // A set bit in material.enabledMask selects the faceCoordIndex set instead of the
            // texCoordIndex set: bit 0 for this channel, bits 1 and 2 for the others.
            if ((super.material.enabledMask & 1) == 0) {
                baseU = texCoords0[super.normalIndex0];
                baseV = texCoords0[super.normalIndex0 + 1];
                deltaU0 = texCoords0[super.normalIndex1];
                deltaV0 = texCoords0[super.normalIndex1 + 1];
                deltaU1 = texCoords0[super.normalIndex2];
                deltaV1 = texCoords0[super.normalIndex2 + 1];
            } else {
                baseU = texCoords0[super.texIndex0];
                baseV = texCoords0[super.texIndex0 + 1];
                deltaU0 = texCoords0[super.texIndex1];
                deltaV0 = texCoords0[super.texIndex1 + 1];
                deltaU1 = texCoords0[super.texIndex2];
                deltaV1 = texCoords0[super.texIndex2 + 1];
            }
            deltaU0 -= baseU;
            deltaU1 -= baseU;
            deltaV0 -= baseV;
            deltaV1 -= baseV;
            // gradA and gradB turn the two edge deltas into a step per column, gradC and gradD
            // into a step per row. Multiplying by 65536 gives 16.16, so one texel per pixel is
            // 65536.
            fixedDuDx = (gradA * deltaU0 + gradB * deltaU1) * 65536.0F;
            fixedDvDx = (gradA * deltaV0 + gradB * deltaV1) * 65536.0F;
            duDx = (int) fixedDuDx;
            dvDx = (int) ((double) fixedDvDx);
            duDy = (int) ((double) (gradC * deltaU0 + gradD * deltaU1)
                    * 65536.0);
            dvDy = (int) ((double) (gradC * deltaV0 + gradD * deltaV1)
                    * 65536.0);
            float f_20_ = gradC * deltaU0 + gradD * deltaU1;
            float f_21_ = gradC * deltaV0 + gradD * deltaV1;
            int i_22_ = ((duDx >> 12) * (duDx >> 12)
                    + (dvDx >> 12) * (dvDx >> 12));
            int i_23_ = ((duDy >> 12) * (duDy >> 12)
                    + (dvDy >> 12) * (dvDy >> 12));
            int i_24_ = i_22_ > i_23_ ? i_22_ : i_23_;
            // Each quartering of the squared step length is one level. For example, duDx = 0x20000
            // (two texels per pixel) gives (0x20000 >> 12)^2 = 1024, quartered once to 256, so
            // level 1; one texel per pixel gives 256 and level 0. The level stops at the last one.
            for (/**/; textureLevel < mipmaps[0].levelCount - 1; textureLevel++) {
                if (i_24_ > 256)
                    i_24_ >>= 2;
                else
                    break;
            }
        }
        /*** light map ***/
        if ((activeChannels & 2) != 0) {
            if ((super.material.enabledMask & 2) == 0) {
                lightBaseU = texCoords1[super.normalIndex0];
                lightBaseV = texCoords1[super.normalIndex0 + 1];
                deltaLightU0 = texCoords1[super.normalIndex1];
                deltaLightV0 = texCoords1[super.normalIndex1 + 1];
                deltaLightU1 = texCoords1[super.normalIndex2];
                deltaLightV1 = texCoords1[super.normalIndex2 + 1];
            } else {
                lightBaseU = texCoords1[super.texIndex0];
                lightBaseV = texCoords1[super.texIndex0 + 1];
                deltaLightU0 = texCoords1[super.texIndex1];
                deltaLightV0 = texCoords1[super.texIndex1 + 1];
                deltaLightU1 = texCoords1[super.texIndex2];
                deltaLightV1 = texCoords1[super.texIndex2 + 1];
            }
            vertexScale0 = lightBaseU * invZ0;
            vertexScale2 = deltaLightU0 * invZ1;
            vertexScale4 = deltaLightU1 * invZ2;
            vertexScale1 = lightBaseV * invZ0;
            vertexScale3 = deltaLightV0 * invZ1;
            vertexScale5 = deltaLightV1 * invZ2;
            deltaLightU0 -= lightBaseU;
            deltaLightU1 -= lightBaseU;
            deltaLightV0 -= lightBaseV;
            deltaLightV1 -= lightBaseV;
            fixedLightDuDx = (gradA * deltaLightU0 + gradB * deltaLightU1) * 65536.0F;
            fixedLightDvDx = (gradA * deltaLightV0 + gradB * deltaLightV1) * 65536.0F;
            lightDuDx = (int) fixedLightDuDx;
            lightDvDx = (int) fixedLightDvDx;
            lightDuDy = (int) ((gradC * deltaLightU0 + gradD * deltaLightU1)
                    * 65536.0);
            lightDvDy = (int) ((gradC * deltaLightV0 + gradD * deltaLightV1)
                    * 65536.0);
            lightLevel = computeMipLevel(lightDuDx, lightDvDx, lightDuDy,
                    lightDvDy, mipmaps[1].levelCount - 1, 2);
        }
        /*** third map ***/
        if ((activeChannels & 4) != 0) {
            if ((super.material.enabledMask & 4) == 0) {
                mapBaseU = texCoords2[super.normalIndex0];
                mapBaseV = texCoords2[super.normalIndex0 + 1];
                mapDeltaU0 = texCoords2[super.normalIndex1];
                mapDeltaV0 = texCoords2[super.normalIndex1 + 1];
                mapDeltaU1 = texCoords2[super.normalIndex2];
                mapDeltaV1 = texCoords2[super.normalIndex2 + 1];
            } else {
                mapBaseU = texCoords2[super.texIndex0];
                mapBaseV = texCoords2[super.texIndex0 + 1];
                mapDeltaU0 = texCoords2[super.texIndex1];
                mapDeltaV0 = texCoords2[super.texIndex1 + 1];
                mapDeltaU1 = texCoords2[super.texIndex2];
                mapDeltaV1 = texCoords2[super.texIndex2 + 1];
            }
            mapScaleX0 = mapBaseU * invZ0;
            mapScaleX1 = mapDeltaU0 * invZ1;
            mapScaleX2 = mapDeltaU1 * invZ2;
            mapScaleY0 = mapBaseV * invZ0;
            mapScaleY1 = mapDeltaV0 * invZ1;
            mapScaleY2 = mapDeltaV1 * invZ2;
            mapDeltaU0 -= mapBaseU;
            mapDeltaU1 -= mapBaseU;
            mapDeltaV0 -= mapBaseV;
            mapDeltaV1 -= mapBaseV;
            fixedMapDuDx = (gradA * mapDeltaU0 + gradB * mapDeltaU1) * 65536.0F;
            fixedMapDvDx = (gradA * mapDeltaV0 + gradB * mapDeltaV1) * 65536.0F;
            mapDuDx = (int) fixedMapDuDx;
            mapDvDx = (int) fixedMapDvDx;
            mapDuDy = (int) ((double) (gradC * mapDeltaU0 + gradD * mapDeltaU1)
                    * 65536.0);
            mapDvDy = (int) ((double) (gradC * mapDeltaV0 + gradD * mapDeltaV1)
                    * 65536.0);
            float f_25_ = gradC * mapDeltaU0 + gradD * mapDeltaU1;
            float f_26_ = gradC * mapDeltaV0 + gradD * mapDeltaV1;
            mapLevel = (computeMipLevel
                    (mapDuDx, mapDvDx, (int) ((double) (f_25_ * 65536.0F)),
                     (int) ((double) (f_26_ * 65536.0F)),
                     mipmaps[2].levelCount - 1, 2));
        }
        /*** adjust triangle origin ***/
        float f_27_ = super.vy0 - (int) super.vy0;
        float f_28_ = super.vx0 - (int) super.vx0;
        int i_29_ = (int) super.vy0;
        int i_30_ = (int) super.vx0;
        // Coordinates at column 0, row 0: the base value minus the steps over vy0 columns and vx0
        // rows. Whole parts are removed in int arithmetic and fractional parts below in float. For
        // example, vy0 = 10.25 removes 10 * duDx, then 0.25 * duDx.
        texUOrigin = (int) (baseU * 65536.0F) - (i_29_ * duDx
                + i_30_ * duDy);
        texVOrigin = (int) (baseV * 65536.0F) - (i_29_ * dvDx
                + i_30_ * dvDy);
        texUOrigin = (int) (texUOrigin - (f_27_ * duDx + f_28_ * duDy));
        texVOrigin = (int) (texVOrigin - (f_27_ * dvDx + f_28_ * dvDy));
        lightUOrigin = ((int) (lightBaseU * 65536.0F)
                - (i_29_ * lightDuDx + i_30_ * lightDuDy));
        lightVOrigin = ((int) (lightBaseV * 65536.0F)
                - (i_29_ * lightDvDx + i_30_ * lightDvDy));
        lightUOrigin = (int) (lightUOrigin - (f_27_ * lightDuDx + f_28_ * lightDuDy));
        lightVOrigin = (int) (lightVOrigin - (f_27_ * lightDvDx + f_28_ * lightDvDy));
        mapUOrigin = ((int) (mapBaseU * 65536.0F)
                - (i_29_ * mapDuDx + i_30_ * mapDuDy));
        mapVOrigin = ((int) (mapBaseV * 65536.0F)
                - (i_29_ * mapDvDx + i_30_ * mapDvDy));
        mapUOrigin = (int) (mapUOrigin - (f_27_ * mapDuDx + f_28_ * mapDuDy));
        mapVOrigin = (int) (mapVOrigin - (f_27_ * mapDvDx + f_28_ * mapDvDy));
        /*** pre-rendering actions ***/
        preRender();
        // computeGradients must run before the lowDetail test, which reads minGradient. The levels
        // are loaded only after they were chosen above.
        computeGradients();
        /*** loading mip levels ***/
        if ((activeChannels & 1) != 0)
            loadChannel0Level(textureLevel);
        // A false return ends the draw before any scanline.
        if ((activeChannels & 2) != 0)
            if (!loadChannel1Level(lightLevel))
                return;
        if ((activeChannels & 4) != 0)
            loadChannel2Level(mapLevel);
        /*** small gradients use plain bilinear sampling ***/
        lowDetail = false;
        // The limit doubles per light level; for example, level 1 gives 24576.
        if (minGradient < 12288 << lightLevel)
            lowDetail = true;
        /*** widen the scanline range by partly covered rows ***/
        boolean bool = true;
        if (bool) {
            // A first row starting before its middle is drawn one row earlier, and a last row
            // ending after its middle one row later. Both are clamped to 0 and clipWidth - 1.
            if (super.vx0 - (int) super.vx0 < 0.5F) {
                super.minX--;
                if (super.minX < 0)
                    super.minX = 0;
            }
            if (super.vx2 - (int) super.vx2 > 0.5F) {
                super.maxX++;
                if (super.maxX >= super.clipWidth)
                    super.maxX = super.clipWidth - 1;
            }
        }
        /*** compute long edge slope ***/
        float f_31_ = (super.vy2 - super.vy0) / (super.vx2 - super.vx0);
        // The mode is set up once per triangle, before any span it renders.
        if (TriangleRasterizer.activeMode != null) {
            TriangleRasterizer.activeMode.setup(this);
            TriangleRasterizer.activeMode.begin(this);
        }
        int i_32_ = super.midX - super.minX;
        if (i_32_ > 0) {
            float f_33_ = 1.0F / (super.vx1 - super.vx0);
            float f_34_ = 1.0F / (super.vx2 - super.vx0);
            float f_35_ = ((float) super.minX - super.vx0);
            float f_36_ = (super.vy1 - super.vy0) / (super.vx1 - super.vx0);
            float f_37_ = super.vy0 + f_35_ * f_36_;
            float f_38_ = super.vy0 + f_35_ * f_31_;
            // Both edges leave vy0, so over the upper part the larger slope is the right end of
            // each span.
            if (f_31_ > f_36_) {
                if (bool) {
                    // Each span end moves outward by half its edge's slope, at least 0.5, plus
                    // 0.25. For example, slope 3 moves it 1.75 columns and slope 0.2 moves it
                    // 0.75. fillSpan then rejects pixels outside the edges.
                    edgeBiasU = f_36_ * 0.5F;
                    edgeBiasV = f_31_ * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    f_37_ -= edgeBiasU;
                    f_38_ += edgeBiasV;
                    f_37_ -= 0.25F;
                    f_38_ += 0.25F;
                }
                drawScanlines(f_37_, f_36_, f_38_, f_31_, super.minX,
                              super.midX, bool, i_15_);
            } else {
                if (bool) {
                    edgeBiasU = f_31_ * 0.5F;
                    edgeBiasV = f_36_ * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    f_38_ -= edgeBiasU;
                    f_37_ += edgeBiasV;
                    f_38_ -= 0.25F;
                    f_37_ += 0.25F;
                }
                drawScanlines(f_38_, f_31_, f_37_, f_36_, super.minX,
                              super.midX, bool, i_15_);
            }
        }
        i_32_ = super.maxX - super.midX;
        if (i_32_ > 0) {
            float f_39_ = 1.0F / (super.vx2 - super.vx0);
            float f_40_ = 1.0F / (super.vx2 - super.vx1);
            float f_41_ = (super.midX - super.vx1);
            float f_42_ = (super.midX - super.vx0);
            float f_43_ = (super.vy2 - super.vy1) / (super.vx2 - super.vx1);
            float f_44_ = super.vy1 + f_41_ * f_43_;
            float f_45_ = super.vy0 + f_42_ * f_31_;
            // Both edges meet at vy2, so over the lower part the larger slope is the left end.
            if (f_31_ < f_43_) {
                if (bool) {
                    edgeBiasU = f_43_ * 0.5F;
                    edgeBiasV = f_31_ * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    f_44_ -= edgeBiasU;
                    f_45_ += edgeBiasV;
                    f_44_ -= 0.25F;
                    f_45_ += 0.25F;
                }
                drawScanlines(f_44_, f_43_, f_45_, f_31_, super.midX,
                              super.maxX, bool, i_15_);
            } else {
                if (bool) {
                    edgeBiasU = f_31_ * 0.5F;
                    edgeBiasV = f_43_ * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    f_45_ -= edgeBiasU;
                    f_44_ += edgeBiasV;
                    f_45_ -= 0.25F;
                    f_44_ += 0.25F;
                }
                drawScanlines(f_45_, f_31_, f_44_, f_43_, super.midX,
                              super.maxX, bool, i_15_);
            }
        }
    }

    private final void drawScanlines
            (float f, float f_46_, float f_47_, float f_48_, int i, int i_49_,
             boolean bool, int i_50_) {
        int i_61_ = i;
        float f_67_ = f_46_;
        float f_68_ = f_48_;
        // Row numbers become buffer offsets of rowStride each.
        i *= super.rowStride;
        for (i_49_ *= super.rowStride; i < i_49_; i_61_++) {
            int i_77_ = (int) f;
            // The int cast truncates toward zero, so negative values are floored first; +1 starts
            // at the next column. For example, f = -0.5 gives 0 and f = 2.3 gives 3.
            if (f < 0.0F && f != (float) i_77_)
                i_77_--;
            i_77_++;
            if (i_77_ < 0)
                i_77_ = 0;
            int i_78_ = (int) f_47_;
            if (f_47_ < 0.0F && f_47_ != (float) i_78_)
                i_78_--;
            i_78_++;
            // The span end is exclusive and clamped to clipHeight columns.
            if (i_78_ > super.clipHeight)
                i_78_ = super.clipHeight;
            // Depth at the first column of the span; fillSpan steps it by dzdx.
            depthValue = i_77_ * super.dzdx + i_61_ * super.dzdy
                    + super.zOrigin;
            clipU = (int) (f + edgeBiasU);
            clipV = (int) (f_47_ - edgeBiasV);
            // Buffer index of the first pixel; relX below is its column.
            int i_79_ = i_77_ + i;
            int span = i_78_ + i - i_79_;
            if (span > 0) {
                int relX = i_79_ - i;
                if ((activeChannels & 1) != 0) {
                    texU = relX * duDx + i_61_ * duDy + texUOrigin;
                    texV = relX * dvDx + i_61_ * dvDy + texVOrigin;
                }
                if ((activeChannels & 2) != 0) {
                    lightU = relX * lightDuDx + i_61_ * lightDuDy + lightUOrigin;
                    lightV = relX * lightDvDx + i_61_ * lightDvDy + lightVOrigin;
                }
                if ((activeChannels & 4) != 0) {
                    mapU = relX * mapDuDx + i_61_ * mapDuDy + mapUOrigin;
                    mapV = relX * mapDvDx + i_61_ * mapDvDy + mapVOrigin;
                }
                if (super.geometry.trackCoverage) {
                    float[] cellDepths = super.geometry.cellWeights;
                    int[] cellTags = super.geometry.cellTags;
                    float currentDepth = depthValue;
                    int cellIndex = i_79_ - i_61_ * super.rowStride;
                    int rowIndex = i_61_;
                    int endPos = i_79_ + span;
                    // Edge values in 16.16 pixels at the first column, stepped by one column's
                    // normal component per pixel.
                    int dotA = (edgeNormAx * cellIndex + edgeNormAy * rowIndex
                                + edgeOffsetA);
                    int dotB = (edgeNormBx * cellIndex + edgeNormBy * rowIndex
                                + edgeOffsetB);
                    int dotC = (edgeNormCx * cellIndex + edgeNormCy * rowIndex
                                + edgeOffsetC);
                    for (int pixPos = i_79_; pixPos < endPos; pixPos++) {
                        // A cell takes this batch's tag i_50_ when all three edge values are
                        // non-negative and its depth is not below the stored one.
                        if ((dotA >= 0 && dotB >= 0 && dotC >= 0)
                            && !(currentDepth < cellDepths[pixPos])) {
                            cellTags[pixPos] = i_50_;
                            cellDepths[pixPos] = currentDepth;
                        }
                        currentDepth += super.dzdx;
                        dotA += edgeNormAx;
                        dotB += edgeNormBx;
                        dotC += edgeNormCx;
                    }
                }
                if (TriangleRasterizer.activeMode != null) {
                    TriangleRasterizer.activeMode.renderSpan
                        (i_79_, span, i_79_ - i_61_ * super.rowStride, i_61_,
                         this);
                } else
                    fillSpan(i_79_, span, i_79_ - i_61_ * super.rowStride,
                             i_61_);
            }
            i += super.rowStride;
            f += f_67_;
            f_47_ += f_68_;
        }
    }

    /**
     * Samples the light map at lightU/lightV. A texel with bit 31 clear is returned as is. A
     * flagged one is blended from its 2x2 neighbourhood.
     */
    protected final int sampleBilinear(int[] textureData) {
        int i = (lightV >>> shiftV) * lightWidth + (lightU >>> shiftV);
        if (i < 0 || i >= lightTexelCount)
            i = 0;
        int t0 = textureData[i];
        if ((t0 & ~0x7fffffff) != 0) {
            // roundingV is half a texel at this level: a texel spans 1 << shiftV units.
            // Subtracting it puts the sample point between the four texels to blend.
            int lightU_87_ = lightU - roundingV;
            int lightV_88_ = lightV - roundingV;
            i = ((lightV_88_ >> shiftV) * lightWidth
                 + (lightU_87_ >> shiftV));
            // Falls back to texel 0 unless all four neighbours, the last at + width + 1, lie
            // inside the level.
            if (i < 0 || i + lightWidth + 1 >= lightTexelCount)
                i = 0;
            int i_88_ = textureData[i];
            int i_89_ = textureData[i + 1];
            int i_90_ = textureData[i + lightWidth];
            int i_91_ = textureData[i + lightWidth + 1];
            int i_92_ = lightU_87_ >> subShiftV & 0xff;
            int uleft = 256 - i_92_;
            int i_94_ = lightV_88_ >> subShiftV & 0xff;
            int vleft = 256 - i_94_;
            // The weights sum to exactly 128 because the last takes the rest. For example, a u
            // fraction of 64 and a v fraction of 0 give 96, 32, 0, 0.
            int i_96_ = uleft * vleft >> 9;
            int i_97_ = i_92_ * vleft >> 9;
            int i_98_ = uleft * i_94_ >> 9;
            int i_99_ = 128 - i_96_ - i_97_ - i_98_;
            // High fields are shifted down by 7 before weighting, so the sum stays below bit 31
            // and the mask restores them. Low fields fit below bit 16 (0xff * 128) and are shifted
            // after. The flag bit is not carried over.
            return (((i_88_ & 0x7f00ff00) >>> 7) * i_96_
                    + ((i_89_ & 0x7f00ff00) >>> 7) * i_97_
                    + ((i_90_ & 0x7f00ff00) >>> 7) * i_98_
                    + ((i_91_ & 0x7f00ff00) >>> 7) * i_99_ & 0x7f00ff00)
                   | (((i_88_ & 0xff00ff) * i_96_ + (i_89_ & 0xff00ff) * i_97_
                       + (i_90_ & 0xff00ff) * i_98_ + (i_91_ & 0xff00ff) * i_99_
                       >> 7) & 0xff00ff);
        }
        return t0;
    }

    /**
     * Same blend as sampleBilinear on an explicit level: i and i_100_ are 16.16 coordinates,
     * i_101_ the shift, i_102_ the fraction shift, i_103_ the half texel, and i_104_ by i_105_ the
     * level size.
     */
    protected final static int sampleBilinearTexture
        (int i, int i_100_, int i_101_, int i_102_, int i_103_,
         int[] is, int i_104_, int i_105_) {
        int i_106_ = (i_100_ >>> i_101_) * i_104_ + (i >>> i_101_);
        if (i_106_ < 0 || i_106_ >= i_104_ * i_105_)
            i_106_ = 0;
        int t0 = is[i_106_];
        if ((t0 & ~0x7fffffff) != 0) {
            int u0 = i - i_103_;
            int v0 = i_100_ - i_103_;
            i_106_ = ((v0 >> i_101_) * i_104_
                      + (u0 >> i_101_));
            if (i_106_ < 0 || i_106_ + i_104_ + 1 >= i_104_ * i_105_)
                i_106_ = 0;
            int i_110_ = is[i_106_];
            int i_111_ = is[i_106_ + 1];
            int i_112_ = is[i_106_ + i_104_];
            int i_113_ = is[i_106_ + i_104_ + 1];
            int i_114_ = u0 >> i_102_ & 0xff;
            int uleft = 256 - i_114_;
            int i_116_ = v0 >> i_102_ & 0xff;
            int vleft = 256 - i_116_;
            int i_118_ = uleft * vleft >> 9;
            int i_119_ = i_114_ * vleft >> 9;
            int i_120_ = uleft * i_116_ >> 9;
            int i_121_ = 128 - i_118_ - i_119_ - i_120_;
            return ((((i_110_ >> 7) & 0xfe01fe) * i_118_
                     + ((i_111_ >> 7) & 0xfe01fe) * i_119_
                     + ((i_112_ >> 7) & 0xfe01fe) * i_120_
                     + ((i_113_ >> 7) & 0xfe01fe) * i_121_)
                    & 0x7f00ff00)
                   | ((((i_110_ & 0xff00ff) * i_118_ + (i_111_ & 0xff00ff) * i_119_
                        + (i_112_ & 0xff00ff) * i_120_
                        + (i_113_ & 0xff00ff) * i_121_)
                       >> 7) & 0xff00ff);
        }
        return t0;
    }

    protected final static int sampleMipLevel
        (int i, int i_122_, int i_123_, MipmapTexture texture) {
        // Levels past the last are clamped to the last.
        if (i_123_ >= texture.levelCount)
            i_123_ = texture.levelCount - 1;
        int i_124_ = 16 + i_123_;
        int i_125_ = 8 + i_123_;
        int i_126_ = 32768 << i_123_;
        int[] is = texture.levels[i_123_];
        int width = texture.levelWidth(i_123_);
        int height = texture.levelHeight(i_123_);
        // Coordinates are clamped to half a texel inside each border, so the + 1 neighbours below
        // never leave the level. For example, at 64 wide and level 0, u0 stays under 63.5 texels.
        int i_129_ = (width << i_124_) - i_126_ - 1;
        int i_130_ = (height << i_124_) - i_126_ - 1;
        if (i < i_126_)
            i = i_126_;
        if (i_122_ < i_126_)
            i_122_ = i_126_;
        if (i > i_129_)
            i = i_129_;
        if (i_122_ > i_130_)
            i_122_ = i_130_;
        int t0 = is[(i_122_ >> i_124_) * width + (i >> i_124_)];
        // Levels of 4 texels or fewer in either direction are always sampled nearest.
        if ((t0 & ~0x7fffffff) != 0 && width > 4 && height > 4) {
            int u0 = i - i_126_;
            int v0 = i_122_ - i_126_;
            int uvi = (u0 >> i_124_) + (v0 >> i_124_) * width;
            int t1 = is[uvi];
            int t2 = is[uvi + 1];
            int t3 = is[uvi + width];
            int t4 = is[uvi + width + 1];
            int du = u0 >> i_125_ & 0xff;
            int _du = 256 - du;
            int dv = v0 >> i_125_ & 0xff;
            int _dv = 256 - dv;
            int i_137_ = _du * _dv >> 9;
            int i_138_ = du * _dv >> 9;
            int i_139_ = _du * dv >> 9;
            int i_140_ = 128 - i_137_ - i_138_ - i_139_;
            // Shifting by 7 and masking with 0xfe01fe keeps the second byte and bits 24-30 in room
            // for a weight of up to 128; the flag bit is dropped.
            return ((((t1 >> 7) & 0xfe01fe) * i_137_
                     + ((t2 >> 7) & 0xfe01fe) * i_138_
                     + ((t3 >> 7) & 0xfe01fe) * i_139_
                     + ((t4 >> 7) & 0xfe01fe) * i_140_)
                    & 0x7f00ff00)
                   | ((((t1 & 0xff00ff) * i_137_ + (t2 & 0xff00ff) * i_138_
                        + (t3 & 0xff00ff) * i_139_ + (t4 & 0xff00ff) * i_140_)
                       >> 7) & 0xff00ff);
        }
        return t0;
    }

    final void drawSpan(float f, float f_141_, float f_142_, float f_143_,
                        float f_144_, float f_145_) {

        /*** normals and distances ***/
        edgeNormX[0] = -(f_143_ - f_141_);
        // Unnormalised normal (-dy, dx) of each edge: A from vertex 0 to 1, B from 1 to 2, C from
        // 2 to 0.
        edgeNormY[0] = f_142_ - f;
        edgeNormX[1] = -(f_145_ - f_143_);
        edgeNormY[1] = f_144_ - f_142_;
        edgeNormX[2] = -(f_141_ - f_145_);
        edgeNormY[2] = f - f_144_;

        float f_146_ = (1.0F / ((float) Math.sqrt((double) (edgeNormX[0]
                                                            * edgeNormX[0]
                                                            + (edgeNormY[0]
                                                               * edgeNormY[0])))));
        edgeNormX[0] *= f_146_;
        edgeNormY[0] *= f_146_;

        f_146_ = (1.0F / ((float) Math.sqrt((double) (edgeNormX[1]
                                                            * edgeNormX[1]
                                                            + (edgeNormY[1]
                                                               * edgeNormY[1])))));
        edgeNormX[1] *= f_146_;
        edgeNormY[1] *= f_146_;

        f_146_ = (1.0F / ((float) Math.sqrt((double) (edgeNormX[2]
                                                            * edgeNormX[2]
                                                            + (edgeNormY[2]
                                                               * edgeNormY[2])))));
        edgeNormX[2] *= f_146_;
        edgeNormY[2] *= f_146_;

        // Twice the signed area. When negative, all normals flip, so points inside give
        // non-negative distances with either winding.
        float f_147_ = ((f_142_ - f) * (f_145_ - f_141_)
                        - (f_144_ - f) * (f_143_ - f_141_));
        if (f_147_ < 0.0F) {
            edgeNormX[0] = -edgeNormX[0];
            edgeNormY[0] = -edgeNormY[0];
            edgeNormX[1] = -edgeNormX[1];
            edgeNormY[1] = -edgeNormY[1];
            edgeNormX[2] = -edgeNormX[2];
            edgeNormY[2] = -edgeNormY[2];
        }

        // Normals in 16.16, so the integer edge values below are distances times 65536.
        edgeNormAx = (int) (edgeNormX[0] * 65536.0F);
        edgeNormBx = (int) (edgeNormX[1] * 65536.0F);
        edgeNormCx = (int) (edgeNormX[2] * 65536.0F);
        edgeNormAy = (int) (edgeNormY[0] * 65536.0F);
        edgeNormBy = (int) (edgeNormY[1] * 65536.0F);
        edgeNormCy = (int) (edgeNormY[2] * 65536.0F);

        // The offset is taken at the endpoint with the smaller second coordinate, the same one
        // whichever way the edge runs.
        if (f_141_ < f_143_) {
            edgeOffset[0] = -(f * edgeNormX[0] + f_141_ * edgeNormY[0]);
            edgeOffsetA = (int) (-f * edgeNormAx - f_141_ * edgeNormAy);
        } else {
            edgeOffset[0] = -(f_142_ * edgeNormX[0] + f_143_ * edgeNormY[0]);
            edgeOffsetA = (int) (-f_142_ * edgeNormAx - f_143_ * edgeNormAy);
        }

        if (f_143_ < f_145_) {
            edgeOffset[1] = -(f_142_ * edgeNormX[1] + f_143_ * edgeNormY[1]);
            edgeOffsetB = (int) (-f_142_ * edgeNormBx - f_143_ * edgeNormBy);
        } else {
            edgeOffset[1] = -(f_144_ * edgeNormX[1] + f_145_ * edgeNormY[1]);
            edgeOffsetB = (int) (-f_144_ * edgeNormBx - f_145_ * edgeNormBy);
        }

        if (f_145_ < f_141_) {
            edgeOffset[2] = -(f_144_ * edgeNormX[2] + f_145_ * edgeNormY[2]);
            edgeOffsetC = (int) (-f_144_ * edgeNormCx - f_145_ * edgeNormCy);
        } else {
            edgeOffset[2] = -(f * edgeNormX[2] + f_141_ * edgeNormY[2]);
            edgeOffsetC = (int) (-f * edgeNormCx - f_141_ * edgeNormCy);
        }

        // Forces coverageMask to look up the table rows for the new edges.
        lutIndexC = -1;
        lutIndexB = -1;
        lutIndexA = -1;
    }

    final void drawEdge(int i, float f, float f_150_, float f_151_,
                        float f_152_) {
        float f_153_ = edgeNormX[i];
        float f_154_ = edgeNormY[i];

        edgeNormX[i] = -(f_152_ - f_150_);
        edgeNormY[i] = f_151_ - f;

        float f_155_ = (1.0F / ((float) Math.sqrt((double) (edgeNormX[i]
                                                            * edgeNormX[i]
                                                            + (edgeNormY[i]
                                                               * edgeNormY[i])))));
        edgeNormX[i] *= f_155_;
        edgeNormY[i] *= f_155_;

        // The replaced normal is flipped if it points away from the old one, so the inside keeps
        // non-negative distances.
        float f_156_
            = f_153_ * edgeNormX[i] + f_154_ * edgeNormY[i];
        if (f_156_ < 0.0F) {
            edgeNormX[i] = -edgeNormX[i];
            edgeNormY[i] = -edgeNormY[i];
        }

        // The 16.16 normal and the table row follow the replacing edge too.
        if (i == 0) {
            edgeNormAx = (int) (edgeNormX[0] * 65536.0F);
            edgeNormAy = (int) (edgeNormY[0] * 65536.0F);
            lutIndexA = -1;
        }
        if (i == 1) {
            edgeNormBx = (int) (edgeNormX[1] * 65536.0F);
            edgeNormBy = (int) (edgeNormY[1] * 65536.0F);
            lutIndexB = -1;
        }
        if (i == 2) {
            edgeNormCx = (int) (edgeNormX[2] * 65536.0F);
            edgeNormCy = (int) (edgeNormY[2] * 65536.0F);
            lutIndexC = -1;
        }

        if (f_150_ < f_152_) {
            edgeOffset[i] = -(f * edgeNormX[i] + f_150_ * edgeNormY[i]);
            if (i == 0)
                edgeOffsetA = (int) (-f * edgeNormAx - f_150_ * edgeNormAy);
            if (i == 1)
                edgeOffsetB = (int) (-f * edgeNormBx - f_150_ * edgeNormBy);
            if (i == 2)
                edgeOffsetC = (int) (-f * edgeNormCx - f_150_ * edgeNormCy);
        } else {
            edgeOffset[i] = -(f_151_ * edgeNormX[i]
                            + f_152_ * edgeNormY[i]);
            if (i == 0)
                edgeOffsetA = (int) (-f_151_ * edgeNormAx - f_152_ * edgeNormAy);
            if (i == 1)
                edgeOffsetB = (int) (-f_151_ * edgeNormBx - f_152_ * edgeNormBy);
            if (i == 2)
                edgeOffsetC = (int) (-f_151_ * edgeNormCx - f_152_ * edgeNormCy);
        }
    }

    final void computeGradients() {
        // Gradients come from the third map only when it is active and the light map is not;
        // otherwise from the light map.
        if ((activeChannels & 2) == 0
            && (activeChannels & 4) != 0) {
            // The (0.97, 0.242) pair is applied as a rotation, with opposite sign in the row step,
            // and >> 2 gives quarter steps. These are the texture-space steps of the rotated 4x4
            // grid. 0.2425 and 0.0605 in the coverage table are this pair divided by four.
            stepU = (int) (mapDuDx * 0.97F
                           + mapDuDy * 0.242F) >> 2;
            stepV = (int) (mapDvDx * 0.97F
                           + mapDvDy * 0.242F) >> 2;
            rowStepU
                = (int) (mapDuDy * 0.97F
                         - mapDuDx * 0.242F) >> 2;
            rowStepV
                = (int) (mapDvDy * 0.97F
                         - mapDvDx * 0.242F) >> 2;
            float f_157_
                = Math.max(absValue((float) mapDuDx),
                           absValue((float) mapDuDy));
            float f_158_
                = Math.max(absValue((float) mapDvDx),
                           absValue((float) mapDvDy));
            float f_159_
                = Math.max(f_157_, f_158_) * 0.5F;
            float f_160_
                = Math.min(f_157_, f_158_);
            // Half the smaller of the u and v gradient maxima, in 16.16 units. drawBatch compares
            // it for the lowDetail switch.
            minGradient = f_160_ * 0.5F;
            // 1.52E-5 is just under 1/65536, so this is about half the largest gradient in texels.
            // For example, a gradient of 0x40000 gives about 1.99.
            mipThreshold = (int) ((double) f_159_ * 1.52E-5);
        } else {
            stepU = (int) (lightDuDx * 0.97F
                           + lightDuDy * 0.242F) >> 2;
            stepV = (int) (lightDvDx * 0.97F
                           + lightDvDy * 0.242F) >> 2;
            rowStepU
                = (int) (lightDuDy * 0.97F
                         - lightDuDx * 0.242F) >> 2;
            rowStepV
                = (int) (lightDvDy * 0.97F
                         - lightDvDx * 0.242F) >> 2;
            float f_161_
                = Math.max(Math.abs(lightDuDx),
                           Math.abs(lightDuDy));
            float f_162_
                = Math.max(Math.abs(lightDvDx),
                           Math.abs(lightDvDy));
            float f_163_
                = Math.max(f_161_, f_162_) * 0.5F;
            float f_164_
                = Math.min(f_161_, f_162_);
            minGradient = f_164_ * 0.5F;
            mipThreshold = (int) ((double) f_163_ * 1.52E-5);
        }
        // Moves the first subsample back 1.5 column steps and 1.5 row steps so the 4x4 grid is
        // centred on the sample point. For example, stepU + rowStepU = 100 gives biasU = -150.
        biasU = -(stepU + rowStepU + (stepU + rowStepU >> 1));
        biasV = -(stepV + rowStepV + (stepV + rowStepV >> 1));
        for (int i = 0; i < 3; i++) {
            // The edge normals get the same rotation and quarter scale as the texture steps.
            rotatedNormalX[i] = (edgeNormX[i] * 0.97F
                                 + edgeNormY[i] * 0.242F);
            rotatedNormalY[i] = (edgeNormY[i] * 0.97F
                                 - edgeNormX[i] * 0.242F);
            rotatedNormalX[i] *= 0.25;
            rotatedNormalY[i] *= 0.25;
        }
    }

    static final int bitCountTable[] = new int[256];

    final boolean isInsideEdges(float f, float f_165_) {
        for (int i = 0; i < 3; i++) {
            float f_166_
                = (f * edgeNormX[i] + f_165_ * edgeNormY[i]
                   + edgeOffset[i]);
            if (f_166_ < 0.0F)
                return false;
        }
        return true;
    }

    final boolean isInsideEdgesAt(int i, int i_167_) {
        for (int i_168_ = 0; i_168_ < 3; i_168_++) {
            float f
                = (i * edgeNormX[i_168_] + i_167_ * edgeNormY[i_168_]
                   + edgeOffset[i_168_]);
            if (f < 0.0F)
                return false;
        }
        return true;
    }

    /*
     * Maps an edge normal to the start of its row in the coverage lookup
     * table.
     */
    static int lutAngleIndex(float nx, float ny) {
        // Reads the row parameter off the normal the same way the static table lays it out. Each
        // branch matches one quarter of the square: bottom nx + 0.707, right ny + 2.12, top 3.54 -
        // nx, left 4.95 - ny.
        float angle;
        if (nx < ny) {
            if (-nx > ny) {
                angle = 4.95F - ny;
            } else {
                angle = 3.54F - nx;
            }
        } else if (-nx > ny) {
            angle = nx + 0.707F;
        } else {
            angle = ny + 2.12F;
        }
        // The multiply binds before the &, so the mask is 511 * 32 = 16352. The result is always a
        // multiple of lutHeight, which is a row start. The factor 0.17677 is about 1 / 5.6569,
        // which maps the parameter back to a row number.
        return (int) (angle * (lutWidth * lutHeight * 0.17677F)) & (lutWidth - 1) * lutHeight;
    }

    /*
     * Builds the 4x4 subsample coverage mask of a pixel from its distances to
     * the three edges; edges farther away than the threshold do not cut it.
     */
    final int coverageMask(int distA, int distB, int distC) {
        // Starts with all 16 subsamples covered and ANDs in one table mask per nearby edge. An
        // edge whose distance is 34800 or more leaves the mask untouched.
        int mask = 65535;
        if (distA < 34800) {
            // The row for each edge is looked up once per triangle. drawSpan resets the three
            // indices to -1, and drawEdge the one of the edge it replaces.
            if (lutIndexA == -1) {
                lutIndexA = lutAngleIndex(edgeNormX[0], edgeNormY[0]) + lutHalf;
            }
            // Distances are 16.16 pixels; adding lutRound (2048) and shifting by 12 rounds to
            // 1/16-pixel columns. For example, dist 32768 (half a pixel) gives 8, column 24, and
            // dist -32768 gives -8, column 8. A dist below -67584 would land before the row start.
            int index = lutIndexA + (distA + lutRound >> lutShift);
            mask = lut[index];
        }
        if (distB < 34800) {
            if (lutIndexB == -1) {
                lutIndexB = lutAngleIndex(edgeNormX[1], edgeNormY[1]) + lutHalf;
            }
            int index = lutIndexB + (distB + lutRound >> lutShift);
            mask &= lut[index];
        }
        if (distC < 34800) {
            if (lutIndexC == -1) {
                lutIndexC = lutAngleIndex(edgeNormX[2], edgeNormY[2]) + lutHalf;
            }
            int index = lutIndexC + (distC + lutRound >> lutShift);
            mask &= lut[index];
        }
        return mask;
    }

    /*
     * Samples the light map channel, averaging 4x4 rotated subsamples unless
     * the texel level allows a single lookup.
     */
    final int sampleFiltered(int[] is, boolean checkLevel) {
        if (checkLevel) {
            int index = (lightV >> shiftV) * lightWidth + (lightU >> shiftV);
            // An out-of-range index returns the first texel instead.
            if (index < 0 || index >= lightTexelCount) {
                return is[0];
            }
            int texel = is[index];
            // The shift applies left to right: bits 24-30 are scaled up by the current mip level.
            // For example, top byte 3 at shiftV 17 gives 6. A texel whose value exceeds
            // mipThreshold is returned without filtering.
            int texelLevel = (texel & 0x7f000000) >>> 24 << shiftV - 16;
            if (mipThreshold < texelLevel) {
                return texel;
            }
        }
        if (lowDetail) {
            return sampleBilinear(is);
        }
        int sumHigh = 0;
        int sumLow = 0;
        int u = lightU + biasU;
        int v = lightV + biasV;
        // After four column steps the position is moved back 4 steps and on one row step.
        int rowSkipU = rowStepU - (stepU << 2);
        int rowSkipV = rowStepV - (stepV << 2);
        int row = 4;
        while (row > 0) {
            int col = 4;
            while (col > 0) {
                int index = (v >>> shiftV) * lightWidth + (u >>> shiftV);
                int texel;
                if (index >= 0 && index < lightTexelCount) {
                    texel = is[index];
                } else {
                    texel = is[0];
                }
                // Each of the 16 samples is pre-divided by 16, so the high fields cannot carry
                // past bit 30. For example, 16 texels with green 0x80 add 0x800 each, summing to
                // 0x8000.
                sumHigh += (texel & 0x7f00ff00) >> 4;
                // Low fields are summed whole; 16 * 0xff = 0xff0 never reaches the next field, so
                // the final >> 4 divides by 16 exactly.
                sumLow += texel & 0xff00ff;
                col--;
                u += stepU;
                v += stepV;
            }
            row--;
            u += rowSkipU;
            v += rowSkipV;
        }
        return sumLow >> 4 & 0xff00ff | sumHigh & 0x7f00ff00;
    }

    /*
     * Like sampleFiltered, but only the subsamples set in the coverage mask
     * contribute.
     */
    final int sampleFilteredMasked(int[] is, boolean checkLevel, int mask) {
        if (checkLevel) {
            // The coordinates are clamped to the light map here rather than falling back to texel
            // 0.
            int texX = lightU >> shiftV;
            if (texX < 0) {
                texX = 0;
            }
            if (texX >= lightWidth) {
                texX = lightWidth - 1;
            }
            int texY = lightV >> shiftV;
            if (texY < 0) {
                texY = 0;
            }
            if (texY >= lightHeight) {
                texY = lightHeight - 1;
            }
            int texel = is[texY * lightWidth + texX];
            int texelLevel = (texel & 0x7f000000) >>> 24;
            // The stored level is lowered by one before comparing, unlike sampleFiltered.
            texelLevel--;
            int threshold = texelLevel << shiftV - 16;
            if (mipThreshold < threshold) {
                int color;
                if ((texel & 0x80000000) == 0) {
                    color = texel;
                } else {
                    color = sampleBilinear(is);
                }
                int low = color & 0xff00ff;
                int high = (color & 0x7f00ff00) >> 8;
                int count = coverageCount(mask);
                // The colour is scaled by count/16, e.g. a full mask keeps it and 8 set bits halve
                // it.
                return low * count >> 4 & 0xff00ff | high * count << 4 & 0x7f00ff00;
            }
        }
        if (lowDetail) {
            int color = sampleBilinear(is);
            return (color & 0xff00ff) * coverageCount(mask) >> 4 & 0xff00ff
                    | ((color & 0x7f00ff00) >> 8) * coverageCount(mask) << 4 & 0x7f00ff00;
        }
        int sumHigh = 0;
        int sumLow = 0;
        int rowU = lightU + biasU;
        int rowV = lightV + biasV;
        while (mask != 0) {
            int u = rowU;
            int v = rowV;
            // Four bits per row; unset bits still advance the position so columns stay aligned.
            for (int bits = mask & 0xf; bits != 0; bits >>= 1) {
                if ((bits & 1) != 0) {
                    int index = (v >>> shiftV) * lightWidth + (u >>> shiftV);
                    int texel;
                    if (index >= 0 && index < lightTexelCount) {
                        texel = is[index];
                    } else {
                        texel = is[0];
                    }
                    // Each sample adds its colour / 256 in the high fields and the full low
                    // fields. Both end up divided by 16, not by the sample count, so the result is
                    // already weighted by coverage.
                    sumHigh += (texel & 0x7f00ff00) >> 8;
                    sumLow += texel & 0xff00ff;
                }
                u += stepU;
                v += stepV;
            }
            mask >>= 4;
            rowU += rowStepU;
            rowV += rowStepV;
        }
        return sumLow >> 4 & 0xff00ff | sumHigh << 4 & 0x7f00ff00;
    }

    /*
     * Samples the main texture level at the current coordinates, clamped to
     * the texture, with bilinear filtering for flagged texels. The channels
     * of the result are doubled.
     */
    final int sampleBaseTexture(int[] is) {
        int u = texU;
        int v = texV;
        // Clamp to half a texel inside the level, as in sampleMipLevel, so the bilinear neighbours
        // need no bounds check.
        int maxU = (super.textureWidth << shiftU) - roundingU - 1;
        int maxV = (super.textureHeight << shiftU) - roundingU - 1;
        if (u < roundingU) {
            u = roundingU;
        }
        if (v < roundingU) {
            v = roundingU;
        }
        if (u > maxU) {
            u = maxU;
        }
        if (v > maxV) {
            v = maxV;
        }
        int cellX = u >> shiftU;
        int texel = is[(v >> shiftU) * super.textureWidth + cellX];
        if ((texel & 0x80000000) != 0 && super.textureWidth > 4 && super.textureHeight > 4) {
            int u0 = u - roundingU;
            int v0 = v - roundingU;
            int index = (v0 >> shiftU) * super.textureWidth + (u0 >> shiftU);
            int t1 = is[index];
            int t2 = is[index + 1];
            int t3 = is[index + super.textureWidth];
            int t4 = is[index + super.textureWidth + 1];
            int du = u0 >> subShiftU & 0xff;
            int _du = 256 - du;
            int dv = v0 >> subShiftU & 0xff;
            int _dv = 256 - dv;
            int w1 = _du * _dv >> 9;
            int w2 = du * _dv >> 9;
            int w3 = _du * dv >> 9;
            int w4 = 128 - w1 - w2 - w3;
            // Shifting by 6 instead of 7 doubles the result; the masks allow 9 bits per channel.
            // Bits 24-31 are not kept.
            return ((t1 & 0xff00) * w1 + (t2 & 0xff00) * w2 + (t3 & 0xff00) * w3
                    + (t4 & 0xff00) * w4 >> 6 & 0x1fe00)
                   | ((t1 & 0xff00ff) * w1 + (t2 & 0xff00ff) * w2
                      + (t3 & 0xff00ff) * w3 + (t4 & 0xff00ff) * w4 >> 6 & 0x1fe01fe);
        }
        // The unfiltered texel is doubled too, so both paths return the same scale.
        return texel << 1;
    }

    /*
     * Samples the main texture displaced by the bump offsets stored in the
     * light map (or the third map when no light map is active).
     */
    final int sampleBumped(int[] is, MipmapTexture texture, int x, int y,
                           int uFromDu, int uFromDv, int vFromDu, int vFromDv) {
        int shift;
        int subShift;
        int rounding;
        int width;
        int height;
        int u;
        int v;
        if ((activeChannels & 2) == 0 && (activeChannels & 4) != 0) {
            shift = shiftW;
            subShift = subShiftW;
            rounding = roundingW;
            width = mapWidth;
            height = mapHeight;
            u = mapU;
            v = mapV;
        } else {
            shift = shiftV;
            subShift = subShiftV;
            rounding = roundingV;
            width = lightWidth;
            height = lightHeight;
            u = lightU;
            v = lightV;
        }
        int cellX = u >> shift;
        int cellY = v >> shift;
        if (cellY >= 0 && cellX >= 0 && cellY < height && cellX < width) {
            int bump = is[cellY * width + cellX];
            // Bits 24-27 of the bump texel give the sample level, never finer than the main
            // texture's current level.
            int level = bump >> 24 & 0xf;
            if (level < shiftU - 16) {
                level = shiftU - 16;
            }
            // Bits 0-6, scaled to the bump map's level, decide between one displaced lookup and
            // four subsamples.
            if (mipThreshold + 2.0F < (bump & 0x7f) << shift - 16) {
                // 8355584 is 0x7f7f00: both offset bytes are 127 with the flag clear, so the
                // offsets would be zero and a plain lookup is used.
                if ((bump & 0x80ffff00) == 8355584) {
                    return sampleMipLevel(texU, texV, level, texture);
                }
                if ((bump & 0x80000000) != 0) {
                    bump = sampleBilinearTexture(u, v, shift, subShift, rounding, is, width, height);
                }
                // Offset bytes are centred at 127, giving -127..128. They are mixed through the
                // four factors and shifted by 8 into 16.16 coordinates.
                int du = ((bump & 0xff0000) >> 16) - 127;
                int dv = ((bump & 0xff00) >> 8) - 127;
                return sampleMipLevel(texU + (du * uFromDu + dv * uFromDv << 8),
                        texV + (du * vFromDu + dv * vFromDv << 8), level, texture);
            }
            int sumHigh = 0;
            int sumLow = 0;
            int samples = 0;
            // 0.666 of the 1.5-step bias is one step; at doubled steps the 2x2 grid sits at ±1
            // step around the centre.
            int rowU = u + (int) (biasU * 0.666F);
            int rowV = v + (int) (biasV * 0.666F);
            int row = 0;
            while (row < 2) {
                int sampleU = rowU;
                int sampleV = rowV;
                int col = 0;
                while (col < 2) {
                    int sampleX = sampleU >> shift;
                    int sampleY = sampleV >> shift;
                    if (sampleX >= 0 && sampleY >= 0 && sampleX < width && sampleY < height) {
                        int sample = sampleBilinearTexture(sampleU, sampleV, shift, subShift, rounding, is, width, height);
                        // Samples without displacement are left out here and replaced by the
                        // undisplaced colour below.
                        if ((sample & 0xffff00) != 8355584) {
                            bumpOffsetX = ((sample & 0xff0000) >> 16) - 127;
                            bumpOffsetY = ((sample & 0xff00) >> 8) - 127;
                            int color = sampleMipLevel(texU + (bumpOffsetX * uFromDu + bumpOffsetY * uFromDv << 8),
                                    texV + (bumpOffsetX * vFromDu + bumpOffsetY * vFromDv << 8), level, texture);
                            sumHigh += color & 0xff00;
                            sumLow += color & 0xff00ff;
                            samples++;
                        }
                    }
                    col++;
                    sampleU += stepU << 1;
                    sampleV += stepV << 1;
                }
                row++;
                rowU += rowStepU << 1;
                rowV += rowStepV << 1;
            }
            if (samples == 4) {
                return sumHigh >> 2 & 0xff00 | sumLow >> 2 & 0xff00ff;
            }
            // Each skipped or out-of-range sample counts as one undisplaced lookup, so the average
            // stays over four.
            int missing = 4 - samples;
            int base = sampleMipLevel(texU, texV, level, texture);
            return sumHigh + (base & 0xff00) * missing >> 2 & 0xff00
                    | sumLow + (base & 0xff00ff) * missing >> 2 & 0xff00ff;
        }
        // Outside the bump map the main texture is sampled at its current level.
        return sampleMipLevel(texU, texV, shiftU - 16, texture);
    }

    /*
     * Like sampleBumped, but weighted by the subsamples set in the coverage
     * mask; pointX and pointY locate the pixel for the edge tests.
     */
    final int sampleBumpedMasked(int[] is, MipmapTexture texture, int mask, int x, int y,
                                 int uFromDu, int uFromDv, int vFromDu, int vFromDv,
                                 float pointX, float pointY) {
        // Same as coverageCount(mask).
        int count = bitCountTable[mask & 0xff] + bitCountTable[mask >> 8 & 0xff];
        int shift;
        int subShift;
        int rounding;
        int width;
        int height;
        int u;
        int v;
        if ((activeChannels & 2) == 0 && (activeChannels & 4) != 0) {
            shift = shiftW;
            subShift = subShiftW;
            rounding = roundingW;
            width = mapWidth;
            height = mapHeight;
            u = mapU;
            v = mapV;
        } else {
            shift = shiftV;
            subShift = subShiftV;
            rounding = roundingV;
            width = lightWidth;
            height = lightHeight;
            u = lightU;
            v = lightV;
        }
        int cellX = u >> shift;
        int cellY = v >> shift;
        if (cellY >= 0 && cellX >= 0 && cellY < height && cellX < width) {
            int bump = is[cellY * width + cellX];
            int level = bump >> 24 & 0xf;
            if (level < shiftU - 16) {
                level = shiftU - 16;
            }
            if (mipThreshold + 2.0F < (bump & 0x7f) << shift - 16) {
                int color;
                if ((bump & 0x80ffff00) == 8355584) {
                    color = sampleMipLevel(texU, texV, level, texture);
                } else {
                    if ((bump & 0x80000000) != 0) {
                        bump = sampleBilinearTexture(u, v, shift, subShift, rounding, is, width, height);
                    }
                    int du = ((bump & 0xff0000) >> 16) - 127;
                    int dv = ((bump & 0xff00) >> 8) - 127;
                    color = sampleMipLevel(texU + (du * uFromDu + dv * uFromDv << 8),
                            texV + (du * vFromDu + dv * vFromDv << 8), level, texture);
                }
                return (color & 0xff00) * count >> 4 & 0xff00 | (color & 0xff00ff) * count >> 4 & 0xff00ff;
            }
            int sumHigh = 0;
            int sumLow = 0;
            int bumpedSamples = 0;
            int flatSamples = 0;
            int row = -1;
            // Each pass shifts the mask by 2 twice in the column loop and by 4 here, 8 bits in
            // all. Two passes cover the 16 bits, as rows -1 and +1 of 2x2 quadrants.
            for (; mask != 0; mask >>= 4) {
                int col = -1;
                while (col < 2) {
                    // 0x33 selects bits 0, 1, 4 and 5, one 2x2 quadrant of the 4x4 mask. A full
                    // quadrant (51) is taken without testing. A partial one is tested at its
                    // centre, one subsample step in from the pixel centre.
                    if ((mask & 0x33) != 0 && ((mask & 0x33) == 51
                            || isInsideEdges(pointX + 0.2425F * col + 0.0605F * row,
                                    pointY + 0.2425F * row - 0.0605F * col))) {
                        int sampleU = u + col * stepU + row * rowStepU;
                        int sampleV = v + col * stepV + row * rowStepV;
                        int index = (sampleV >> shift) * width + (sampleU >> shift);
                        if (index >= 0 && index < width * height) {
                            if ((is[index] & 0x80000000) == 0) {
                                flatSamples++;
                            } else {
                                int sample = sampleBilinearTexture(sampleU, sampleV, shift, subShift, rounding, is, width, height);
                                bumpOffsetX = ((sample & 0xff0000) >> 16) - 127;
                                bumpOffsetY = ((sample & 0xff00) >> 8) - 127;
                                int color = sampleMipLevel(texU + (bumpOffsetX * uFromDu + bumpOffsetY * uFromDv << 8),
                                        texV + (bumpOffsetX * vFromDu + bumpOffsetY * vFromDv << 8), level, texture);
                                sumHigh += color & 0xff00;
                                sumLow += color & 0xff00ff;
                                bumpedSamples++;
                            }
                        }
                    }
                    col += 2;
                    mask >>= 2;
                }
                row += 2;
            }
            if (bumpedSamples == 4) {
                // Four displaced samples averaged (/4) and scaled by count/16, hence >> 6.
                return sumHigh * count >> 6 & 0xff00 | sumLow * count >> 6 & 0xff00ff;
            }
            int base = sampleMipLevel(texU, texV, level, texture);
            // No quadrant contributed, so the sums are zero and only the undisplaced colour,
            // scaled by coverage, remains.
            if (bumpedSamples == 0 && flatSamples == 0) {
                return sumHigh + ((base & 0xff00) * count >> 4) & 0xff00
                        | sumLow + ((base & 0xff00ff) * count >> 4) & 0xff00ff;
            }
            int totalHigh = sumHigh + (base & 0xff00) * flatSamples;
            int totalLow = sumLow + (base & 0xff00ff) * flatSamples;
            // scale = 16 * count / n, so total * scale >> 8 averages n samples and weights by
            // count/16. For example, n = 3 and count = 16 give scale 85, about a third.
            int scale = 16 * count * sampleWeights[flatSamples + bumpedSamples] >> 8;
            return totalLow * scale >> 8 & 0xff00ff | totalHigh * scale >> 8 & 0xff00;
        }
        int color = sampleMipLevel(texU, texV, shiftU - 16, texture);
        return (color & 0xff00) * count >> 4 & 0xff00 | (color & 0xff00ff) * count >> 4 & 0xff00ff;
    }

    /* Number of set bits in the low 16 bits of a coverage mask. */
    static final int coverageCount(int mask) {
        // Adds the bit counts of both bytes, so only the low 16 bits count.
        return bitCountTable[mask & 0xff] + bitCountTable[mask >> 8 & 0xff];
    }

    /*** Data ***/
    int bumpOffsetX;
    int bumpOffsetY;
    int spanCount;
    int fillColor;
    int scratchInt0;
    int scratchInt1;
    int scratchInt2;
    float[] texCoords0 = null;
    float[] texCoords1 = null;
    float[] texCoords2 = null;
    float depthValue;
    int texU;
    int texV;
    int duDx;
    int dvDx;
    int duDy;
    int dvDy;
    int lightU;
    int lightV;
    int lightDuDx;
    int lightDvDx;
    int lightDuDy;
    int lightDvDy;
    int mapU;
    int mapV;
    int mapDuDx;
    int mapDvDx;
    int mapDuDy;
    int mapDvDy;
    int texUOrigin;
    int texVOrigin;
    int lightUOrigin;
    int lightVOrigin;
    int mapUOrigin;
    int mapVOrigin;
    float mapScaleX0;
    float mapScaleY0;
    float mapScaleX1;
    float mapScaleY1;
    float mapScaleX2;
    float mapScaleY2;
    float vertexScale0;
    float vertexScale1;
    float vertexScale2;
    float vertexScale3;
    float vertexScale4;
    float vertexScale5;
    int activeMask;
    int activeChannels;
    int[] runBuffer = new int[2048];
    float baseU;
    float deltaU0;
    float deltaU1;
    float baseV;
    float deltaV0;
    float deltaV1;
    float lightBaseU;
    float deltaLightU0;
    float deltaLightU1;
    float lightBaseV;
    float deltaLightV0;
    float deltaLightV1;
    float mapBaseU;
    float mapDeltaU0;
    float mapDeltaU1;
    float mapBaseV;
    float mapDeltaV0;
    float mapDeltaV1;
    int subShiftU;
    int shiftU;
    int roundingU;
    int subShiftV;
    int shiftV;
    int roundingV;
    int subShiftW;
    int shiftW;
    int roundingW;
    float fixedDuDx;
    float fixedDvDx;
    float fixedLightDuDx;
    float fixedLightDvDx;
    float fixedMapDuDx;
    float fixedMapDvDx;
    int texelCount;
    int lightTexelCount;
    int mapTexelCount;
    boolean lowDetail;
    int stepU;
    int rowStepU;
    int rowStepV;
    int stepV;
    int biasU;
    int biasV;
    float[] rotatedNormalX = new float[3];
    float[] rotatedNormalY = new float[3];
    float mipThreshold;
    float minGradient;
    int clipU;
    int clipV;
    int[] pairTable = {99, 101, 53, 53, 83, 83, 86, 54};
    /**
     * Entry n is 256 / n rounded (128, 85, 64) for n = 1..4, so multiplying and shifting by 8
     * divides by the sample count.
     */
    int[] sampleWeights = {256, 256, 128, 85, 64};
    float edgeBiasU;
    float edgeBiasV;
    static int lutWidth;
    static int lutHeight;
    static int lutShift;
    static int[] lut;
    static int lutHalf;
    static int lutRound;
    int lutIndexA = -1;
    int lutIndexB = -1;
    int lutIndexC = -1;

    int edgeNormAx;
    int edgeNormBx;
    int edgeNormCx;
    int edgeNormAy;
    int edgeNormBy;
    int edgeNormCy;
    int edgeOffsetA;
    int edgeOffsetB;
    int edgeOffsetC;

    static {
        // Counts the bits of each byte by clearing the lowest set bit until none is left; for
        // example, 0xb4 takes four rounds.
        for (int i = 0; i < 256; i++) {
            int i_174_ = i;
            bitCountTable[i] = 0;
            while (i_174_ != 0) {
                i_174_ = i_174_ & i_174_ - 1;
                bitCountTable[i]++;
            }
        }
    }

    static {
        // Builds the coverage table: lutWidth rows, one per edge direction, and lutHeight columns,
        // one per edge distance. Each entry is a 16-bit mask with one bit per subsample of a
        // rotated 4x4 grid. coverageMask and lutAngleIndex index it, so the layout must stay in
        // step with both.
        lutWidth = 512;
        lutHeight = 32;
        lutShift = 12;
        lut = null;
        lutHalf = lutHeight >> 1;
        lutRound = 1 << lutShift - 1;
        lut = new int[lutWidth * lutHeight];
        // The row parameter walks the perimeter of a square whose corners are at (±0.707, ±0.707).
        // Each of the four quarters spans lutWidth/4 rows, and 128 * f is about 1.414, the side
        // length. Row 0 starts at (-0.707, -0.707).
        float f = 5.6569F / (float) lutWidth;
        float f_177_ = 0.2425F;
        float f_178_ = 0.0605F;
        float f_179_ = -f_178_;
        float f_180_ = 0.2425F;
        // Start of the subsample grid: 1.5 column steps and 1.5 row steps back from the pixel
        // centre. Columns step by (0.2425, 0.0605) and rows by (-0.0605, 0.2425), so the 4x4 grid
        // is centred and slightly rotated.
        float f_181_ = -f_177_ * 1.5F - f_179_ * 1.5F;
        float f_182_ = -f_178_ * 1.5F - f_180_ * 1.5F;
        for (int i = 0; i < lutWidth; i++) {
            float f_183_ = (float) i * f;
            float f_184_;
            float f_185_;
            if (i < lutWidth >> 1) {
                if (i < lutWidth >> 2) {
                    f_184_ = -0.707F;
                    f_185_ = f_183_ - 0.707F;
                } else {
                    f_185_ = 0.707F;
                    f_184_ = f_183_ - 2.12F;
                }
            } else if (i < (lutWidth >> 1) + (lutWidth >> 2)) {
                f_185_ = (-f_183_) + 3.54F;
                f_184_ = 0.707F;
            } else {
                f_185_ = -0.707F;
                f_184_ = (-f_183_) + 4.95F;
            }
            float f_186_
                = 1.0F / (float) Math.sqrt((double) (f_185_ * f_185_
                                                     + f_184_ * f_184_));
            f_185_ *= f_186_;
            f_184_ *= f_186_;
            for (int i_187_ = 0; i_187_ < lutHeight; i_187_++) {
                // Column j stands for an edge distance of (j - lutHalf) / lutHalf pixels, in steps
                // of 1/16 pixel. For example, column 24 is +0.5 and column 0 is -1.0.
                float f_188_
                    = ((float) i_187_ - (float) lutHalf) / (float) lutHalf;
                int i_189_ = 1;
                float f_190_ = f_188_ + f_181_ * f_185_ + f_182_ * f_184_;
                float f_191_
                    = f_177_ * f_185_ + f_178_ * f_184_;
                float f_192_
                    = (f_179_ * f_185_ + f_180_ * f_184_
                       - f_191_ * 4.0F);
                int i_193_ = 0;
                for (int i_194_ = 4; i_194_ > 0; i_194_--) {
                    for (int i_195_ = 4; i_195_ > 0; i_195_--) {
                        // Bit order is row by row, four bits per row, with bit 0 the first
                        // subsample. sampleFilteredMasked and sampleBumpedMasked read the mask in
                        // this order.
                        if (f_190_ < 0.0F)
                            i_193_ |= i_189_;
                        i_189_ <<= 1;
                        f_190_ += f_191_;
                    }
                    f_190_ += f_192_;
                }
                // Bits were set for subsamples with a negative distance; the inversion leaves set
                // exactly those with a non-negative distance, the same side isInsideEdges accepts.
                lut[i * lutHeight + i_187_] = i_193_ ^ 0xffff;
            }
        }
    }
}
