/*
 * Rasterizes a textured triangle on top of the TriangleRasterizer base class.
 * Up to three texture channels (main texture, light map and a third map) are
 * interpolated linearly across the triangle in 16.16 fixed point.
 *
 * Derivative classes use the sampling helpers of this class to fetch the
 * texels that make up the final rasterization result.
 */
abstract class TexturedPolygonRenderer extends TriangleRasterizer {
    /**
     * The three per-edge arrays hold the float edge normals and offsets that drawSpan fills and
     * isInsideEdges reads. The coordinate arrays start null, so drawBatch treats every channel as
     * inactive until prepareEdges supplies them.
     */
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
     * drawBatch calls this hook after the channel gradients and origins are set and before
     * computeGradients and the mip-level loads; this version does nothing.
     */
    void preRender() {

    }

    /*
     * Stores the texture coordinate arrays of the three channels and resets
     * the fill value.
     */
    protected boolean prepareEdges(float coords[][]) {
        // coords needs at least three entries, and entry i becomes channel i. A null entry leaves
        // that channel's bit clear in drawBatch's activeChannels, and a batch whose activeMask
        // asks for that channel then draws nothing. fillColor is the value fillSpan writes when no
        // activeMode is set. The method always returns true.
        fillColor = 0x7fff00ff;
        texCoords0 = coords[0];
        texCoords1 = coords[1];
        texCoords2 = coords[2];
        return true;
    }

    void releaseIndices() {
        // The base class is released first; after that only the light-map and third-map pixel
        // references are dropped, and the main and env pixel references are left as they are.
        super.releaseIndices();
        lightPixels = null;
        mapPixels = null;
    }

    void release() {
        // All four sampled pixel references are dropped before the base class release runs.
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
    void fillSpan(int start, int count, int column, int row) {
        // start is a buffer index, while column and row are the screen position that the edge test
        // needs. depthValue advances by dzdx on every pixel, whether or not the pixel is written,
        // so it stays matched to the pixel. A pixel is skipped only when its stored depth is
        // greater, so ties overwrite. For example, stored 0.5 with depthValue 0.5 is written.
        int end = start + count;
        int pixel = start;
        while (pixel < end) {
            if (depthValue < depthValues[pixel]) {
                pixel++;
                column++;
                depthValue += super.dzdx;
            } else if (!isInsideEdgesAt(column, row)) {
                pixel++;
                column++;
                depthValue += super.dzdx;
            } else {
                colorBuffer[pixel] = fillColor;
                depthValues[pixel] = depthValue;
                // A pixel is bit pixel & 31 of word pixel >> 5; for example, pixel 70 is bit 6 of
                // word 2.
                blockFlags[pixel >> 5] |= 1 << (pixel & 0x1f);
                pixel++;
                column++;
                depthValue += super.dzdx;
            }
        }
    }

    /**
     * The x steps (du, dv) and the row steps (rowDu, rowDv) are all 16.16. For example, all four
     * at 0x40000 give 1024 after >> 8, then 1024² · 2 · 2 >> 6 = 65536, which is not above 65536,
     * so the level is 0. All four at 0x80000 give 262144, one quartering reaches 65536, and the
     * level is 1. The sixth argument is not read.
     */
    private final static int computeMipLevel(int du, int dv, int rowDu,
            int rowDv, int maxLevel, int unused) {
        du = (du + rowDu) >> 1;
        dv = (dv + rowDv) >> 1;
        // Averages the x and y steps, then each quartering of the scaled squared length above
        // 65536 adds one level, up to maxLevel.
        int lengthSquared = ((du >> 8) * (du >> 8) + (dv >> 8) * (dv >> 8)) * 2 >> 6;
        int level = 0;
        for (/**/; level < maxLevel; level++) {
            if (lengthSquared > 65536) {
                lengthSquared >>= 2;
            } else
                break;
        }
        return level;
    }

    final static float absValue(float f) {
        return f > 0.0F ? f : -f;
    }

    /*** UTILITY METHODS ***/
    void loadChannel0Level(int level) {
        // Points the main-texture state at one mip level. sampleBaseTexture reads these fields,
        // and sampleBumped and sampleBumpedMasked take shiftU - 16 as the lowest level they
        // sample. level must be below the texture's levelCount; drawBatch caps it at levelCount -
        // 1.
        MipmapTexture texture = mipmaps[0];
        texturePixels = texture.levels[level];
        textureWidth = texture.levelWidth(level);
        textureHeight = texture.levelHeight(level);
        texelCount = textureWidth * textureHeight;
        // At a given level a texel spans 1 << (16 + level) units of 16.16 level-0 coordinates,
        // subShift takes the 8-bit fraction, and rounding is half a texel. For example, u = 0x50000 at
        // level 2 is texel 1.
        shiftU = 16 + level;
        subShiftU = 8 + level;
        roundingU = 32768 << level;
    }

    /**
     * This fills the same state as loadChannel0Level, with V-suffixed fields, for the light map;
     * sampleBilinear, sampleFiltered and sampleFilteredMasked read it. drawBatch abandons the
     * batch before any span is drawn when this returns false; this version always returns true.
     */
    boolean loadChannel1Level(int level) {
        MipmapTexture texture = mipmaps[1];
        lightPixels = texture.levels[level];
        lightWidth = texture.levelWidth(level);
        lightHeight = texture.levelHeight(level);
        lightTexelCount = lightWidth * lightHeight;
        shiftV = 16 + level;
        subShiftV = 8 + level;
        roundingV = 32768 << level;
        return true;
    }

    /**
     * This fills the same state for the third map, with W-suffixed fields. sampleBumped and
     * sampleBumpedMasked read it only when the light map is inactive and the third map is active.
     */
    void loadChannel2Level(int level) {
        MipmapTexture texture = mipmaps[2];
        mapPixels = texture.levels[level];
        mapWidth = texture.levelWidth(level);
        mapHeight = texture.levelHeight(level);
        mapTexelCount = mapWidth * mapHeight;
        shiftW = 16 + level;
        subShiftW = 8 + level;
        roundingW = 32768 << level;
    }

    /**
     * The steps run in order. The method finds the active channels, turns each active channel's
     * vertex coordinates into 16.16 per-column and per-row steps with gradA to gradD, and picks a
     * mip level for each. It then moves every channel's origin to column 0, row 0, runs preRender
     * and computeGradients, and loads the chosen levels. Finally it splits the rows at midX into
     * an upper part bounded by edge 0→1 and a lower part bounded by edge 1→2, with edge 0→2 the
     * long edge in both, and hands each part to drawScanlines.
     */
    final void drawBatch(int start, int[] indices, float[][] attributes, int instanceIndex) {
        /*** checking depth gradients ***/
        float limit = geometry.invRange;
        // steepDepth becomes true when any depth gradient has a magnitude above geometry.invRange;
        // both signs are tested.
        if (super.dzdx > limit || super.dzdx < -limit
                || super.dzdy > limit || super.dzdy < -limit)
            steepDepth = true;
        else
            steepDepth = false;
        // Bit 0 is the main texture, bit 1 the light map and bit 2 the third map. The batch needs
        // every bit of activeMask. For example, activeMask 3 with only texCoords0 set gives
        // activeChannels 1, and 3 & 1 != 3 returns early. With all three arrays set,
        // activeChannels 7 is masked down to 3, so the third map stays off.
        activeChannels = 0;
        if (texCoords0 != null)
            activeChannels |= 1;
        if (texCoords1 != null)
            activeChannels |= 2;
        if (texCoords2 != null)
            activeChannels |= 4;
        if ((activeMask & activeChannels) != activeMask)
            return;
        activeChannels &= activeMask;
        /*** extracting texture information from coordinates ***/
        int textureLevel = 0;
        // An inactive channel keeps level 0; its level is never loaded, because the load calls
        // below test activeChannels.
        int lightLevel = 0;
        int mapLevel = 0;
        spanCount = 0;
        /*** main texture ***/
        if ((activeChannels & 1) != 0) {
            // The bit of material.enabledMask for this channel chooses the vertex index set:
            // normalIndex0..2 when the bit is clear, texIndex0..2 when it is set. Each index
            // addresses u, and index + 1 addresses v.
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
            // Turning the two later vertices into differences from vertex 0 lets each step be a
            // weighted sum of two edge deltas.
            deltaU0 -= baseU;
            deltaU1 -= baseU;
            deltaV0 -= baseV;
            deltaV1 -= baseV;
            // gradA and gradB weight the two deltas into a change per column, and 65536 converts
            // that to 16.16. For example, a weighted sum of 0.5 gives duDx = 32768, half a texel
            // per column. The row steps use gradC and gradD in double precision.
            fixedDuDx = (gradA * deltaU0 + gradB * deltaU1) * 65536.0F;
            fixedDvDx = (gradA * deltaV0 + gradB * deltaV1) * 65536.0F;
            duDx = (int) fixedDuDx;
            dvDx = (int) fixedDvDx;
            duDy = (int) ((gradC * deltaU0 + gradD * deltaU1)
                    * 65536.0);
            dvDy = (int) ((gradC * deltaV0 + gradD * deltaV1)
                    * 65536.0);
            float rowDu = gradC * deltaU0 + gradD * deltaU1;
            float rowDv = gradC * deltaV0 + gradD * deltaV1;
            // Each 16.16 step is shifted right by 12 to keep 4 fractional bits before squaring, so
            // a step of one texel per pixel, 0x10000, gives 16² = 256. The larger of the column
            // and row squared lengths chooses the level.
            int columnStepSq = ((duDx >> 12) * (duDx >> 12)
                    + (dvDx >> 12) * (dvDx >> 12));
            int rowStepSq = ((duDy >> 12) * (duDy >> 12)
                    + (dvDy >> 12) * (dvDy >> 12));
            int stepSq = columnStepSq > rowStepSq ? columnStepSq : rowStepSq;
            // Each factor of four above 256 adds a level, up to levelCount - 1. For example, duDx
            // = 0x20000 with dvDx = 0 gives 32² = 1024, which drops to 256 after one step, so the
            // level is 1.
            for (/**/; textureLevel < mipmaps[0].levelCount - 1; textureLevel++) {
                if (stepSq > 256)
                    stepSq >>= 2;
                else
                    break;
            }
        }
        /*** light map ***/
        if ((activeChannels & 2) != 0) {
            // The light map reads its vertex coordinates the same way, using bit 1 of
            // material.enabledMask.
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
            // The products with invZ0..2 use the raw vertex coordinates, so they must come before
            // the deltas below are turned into differences from vertex 0.
            lightUOverZ0 = lightBaseU * invZ0;
            lightUOverZ1 = deltaLightU0 * invZ1;
            lightUOverZ2 = deltaLightU1 * invZ2;
            lightVOverZ0 = lightBaseV * invZ0;
            lightVOverZ1 = deltaLightV0 * invZ1;
            lightVOverZ2 = deltaLightV1 * invZ2;
            deltaLightU0 -= lightBaseU;
            deltaLightU1 -= lightBaseU;
            deltaLightV0 -= lightBaseV;
            deltaLightV1 -= lightBaseV;
            // The light-map steps come from the same gradient weights as the main texture.
            fixedLightDuDx = (gradA * deltaLightU0 + gradB * deltaLightU1) * 65536.0F;
            fixedLightDvDx = (gradA * deltaLightV0 + gradB * deltaLightV1) * 65536.0F;
            lightDuDx = (int) fixedLightDuDx;
            lightDvDx = (int) fixedLightDvDx;
            lightDuDy = (int) ((gradC * deltaLightU0 + gradD * deltaLightU1)
                    * 65536.0);
            lightDvDy = (int) ((gradC * deltaLightV0 + gradD * deltaLightV1)
                    * 65536.0);
            // Unlike the main texture, the light map takes its level from computeMipLevel, which
            // averages the column and row steps instead of taking the larger one; the cap is
            // levelCount - 1.
            lightLevel = computeMipLevel(lightDuDx, lightDvDx, lightDuDy,
                    lightDvDy, mipmaps[1].levelCount - 1, 2);
        }
        /*** third map ***/
        if ((activeChannels & 4) != 0) {
            // The third map follows the light-map pattern, using bit 2 of material.enabledMask.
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
            mapUOverZ0 = mapBaseU * invZ0;
            mapUOverZ1 = mapDeltaU0 * invZ1;
            mapUOverZ2 = mapDeltaU1 * invZ2;
            mapVOverZ0 = mapBaseV * invZ0;
            mapVOverZ1 = mapDeltaV0 * invZ1;
            mapVOverZ2 = mapDeltaV1 * invZ2;
            mapDeltaU0 -= mapBaseU;
            mapDeltaU1 -= mapBaseU;
            mapDeltaV0 -= mapBaseV;
            mapDeltaV1 -= mapBaseV;
            fixedMapDuDx = (gradA * mapDeltaU0 + gradB * mapDeltaU1) * 65536.0F;
            fixedMapDvDx = (gradA * mapDeltaV0 + gradB * mapDeltaV1) * 65536.0F;
            mapDuDx = (int) fixedMapDuDx;
            mapDvDx = (int) fixedMapDvDx;
            mapDuDy = (int) ((gradC * mapDeltaU0 + gradD * mapDeltaU1)
                    * 65536.0);
            mapDvDy = (int) ((gradC * mapDeltaV0 + gradD * mapDeltaV1)
                    * 65536.0);
            // The float row steps are converted to 16.16 again for computeMipLevel; up to rounding
            // they equal mapDuDy and mapDvDy.
            float mapRowDu = gradC * mapDeltaU0 + gradD * mapDeltaU1;
            float mapRowDv = gradC * mapDeltaV0 + gradD * mapDeltaV1;
            mapLevel = (computeMipLevel
                    (mapDuDx, mapDvDx, (int) (mapRowDu * 65536.0F),
                     (int) (mapRowDv * 65536.0F),
                     mipmaps[2].levelCount - 1, 2));
        }
        /*** adjust triangle origin ***/
        float fracY = super.vy0 - (int) super.vy0;
        // Both parts are truncated toward zero, so for a negative vy0 they are both negative and
        // still add up to vy0. The large whole-number products then stay in exact int arithmetic.
        float fracX = super.vx0 - (int) super.vx0;
        int wholeY = (int) super.vy0;
        int wholeX = (int) super.vx0;
        // Coordinates at column 0, row 0: the base value minus the steps over vy0 columns and vx0
        // rows. Whole parts are removed in int arithmetic and fractional parts below in float. For
        // example, vy0 = 10.25 removes 10 * duDx, then 0.25 * duDx.
        texUOrigin = (int) (baseU * 65536.0F) - (wholeY * duDx
                + wholeX * duDy);
        texVOrigin = (int) (baseV * 65536.0F) - (wholeY * dvDx
                + wholeX * dvDy);
        texUOrigin = (int) (texUOrigin - (fracY * duDx + fracX * duDy));
        texVOrigin = (int) (texVOrigin - (fracY * dvDx + fracX * dvDy));
        // The light-map and third-map origins follow the same pattern. For an inactive channel the
        // result is never read, because drawScanlines checks activeChannels before it uses an
        // origin.
        lightUOrigin = ((int) (lightBaseU * 65536.0F)
                - (wholeY * lightDuDx + wholeX * lightDuDy));
        lightVOrigin = ((int) (lightBaseV * 65536.0F)
                - (wholeY * lightDvDx + wholeX * lightDvDy));
        lightUOrigin = (int) (lightUOrigin - (fracY * lightDuDx + fracX * lightDuDy));
        lightVOrigin = (int) (lightVOrigin - (fracY * lightDvDx + fracX * lightDvDy));
        mapUOrigin = ((int) (mapBaseU * 65536.0F)
                - (wholeY * mapDuDx + wholeX * mapDuDy));
        mapVOrigin = ((int) (mapBaseV * 65536.0F)
                - (wholeY * mapDvDx + wholeX * mapDvDy));
        mapUOrigin = (int) (mapUOrigin - (fracY * mapDuDx + fracX * mapDuDy));
        mapVOrigin = (int) (mapVOrigin - (fracY * mapDvDx + fracX * mapDvDy));
        /*** pre-rendering actions ***/
        preRender();
        // computeGradients reads the light-map or third-map steps computed above and sets
        // minGradient, which the lowDetail test below needs, so it must run after the step
        // computations and before that test.
        computeGradients();
        /*** loading mip levels ***/
        if ((activeChannels & 1) != 0)
            loadChannel0Level(textureLevel);
        // Levels are loaded only for active channels. A false result from loadChannel1Level ends
        // the batch before activeMode setup or any scanline.
        if ((activeChannels & 2) != 0)
            if (!loadChannel1Level(lightLevel))
                return;
        if ((activeChannels & 4) != 0)
            loadChannel2Level(mapLevel);
        /*** small gradients use plain bilinear sampling ***/
        lowDetail = false;
        // minGradient is 16.16, and the limit doubles per light-map level. For example, at level 0
        // the limit is 12288, and at level 1 it is 24576. When lowDetail is set, the filtered
        // light-map samplers use one bilinear lookup instead of 16 subsamples.
        if (minGradient < 12288 << lightLevel)
            lowDetail = true;
        /*** widen the scanline range by partly covered rows ***/
        boolean widen = true;
        // widen is a local true, so the row range and the edges below are always widened. The
        // first row of the range moves up by one when vx0 has a fraction below 0.5, and the last
        // row moves down by one when vx2 has a fraction above 0.5, clamped to 0 and to clipWidth -
        // 1.
        if (widen) {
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
        float longSlope = (super.vy2 - super.vy0) / (super.vx2 - super.vx0);
        // activeMode is static, so one mode serves every rasterizer. setup and begin run once per
        // batch, before the first span, and its renderSpan then replaces fillSpan in
        // drawScanlines.
        if (TriangleRasterizer.activeMode != null) {
            TriangleRasterizer.activeMode.setup(this);
            TriangleRasterizer.activeMode.begin(this);
        }
        // The vx values act as rows here: minX to midX are the rows of the upper part, and each
        // slope is the change in vy per row.
        int rows = super.midX - super.minX;
        if (rows > 0) {
            float invSpan01 = 1.0F / (super.vx1 - super.vx0);
            float invSpan02 = 1.0F / (super.vx2 - super.vx0);
            // rowOffset is the distance from vertex 0 down to the first row, and both edges are
            // evaluated at that row.
            float rowOffset = (super.minX - super.vx0);
            float shortSlope = (super.vy1 - super.vy0) / (super.vx1 - super.vx0);
            float shortEdge = super.vy0 + rowOffset * shortSlope;
            float longEdge = super.vy0 + rowOffset * longSlope;
            // Both edges leave vertex 0 together, so the one with the larger slope lies to the
            // right. In that case the short edge is the left bound.
            if (longSlope > shortSlope) {
                if (widen) {
                    // Each edge moves outward by half its slope magnitude, at least 0.5, plus
                    // 0.25, so columns that the edge cuts within the row enter the span. For
                    // example, a slope of -3 moves the edge 1.75 columns and a slope of 0.4 moves
                    // it 0.75. The two biases stay in fields so that drawScanlines can take them
                    // off again for clipU and clipV.
                    edgeBiasU = shortSlope * 0.5F;
                    edgeBiasV = longSlope * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    shortEdge -= edgeBiasU;
                    longEdge += edgeBiasV;
                    shortEdge -= 0.25F;
                    longEdge += 0.25F;
                }
                drawScanlines(shortEdge, shortSlope, longEdge, longSlope, super.minX,
                              super.midX, widen, instanceIndex);
            } else {
                // Otherwise the long edge is the left bound, and the same outward shifts are
                // applied with the roles swapped.
                if (widen) {
                    edgeBiasU = longSlope * 0.5F;
                    edgeBiasV = shortSlope * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    longEdge -= edgeBiasU;
                    shortEdge += edgeBiasV;
                    longEdge -= 0.25F;
                    shortEdge += 0.25F;
                }
                drawScanlines(longEdge, longSlope, shortEdge, shortSlope, super.minX,
                              super.midX, widen, instanceIndex);
            }
        }
        // The lower part runs from midX to maxX. The short edge starts at vertex 1, while the long
        // edge continues from vertex 0.
        rows = super.maxX - super.midX;
        if (rows > 0) {
            float invSpan02 = 1.0F / (super.vx2 - super.vx0);
            float invSpan12 = 1.0F / (super.vx2 - super.vx1);
            float rowOffset1 = (super.midX - super.vx1);
            float rowOffset0 = (super.midX - super.vx0);
            float shortSlope = (super.vy2 - super.vy1) / (super.vx2 - super.vx1);
            float shortEdge = super.vy1 + rowOffset1 * shortSlope;
            float longEdge = super.vy0 + rowOffset0 * longSlope;
            // Here the edges close toward vertex 2, so the edge with the smaller slope is on the
            // right. When the long slope is smaller, the short edge is the left bound.
            if (longSlope < shortSlope) {
                if (widen) {
                    edgeBiasU = shortSlope * 0.5F;
                    edgeBiasV = longSlope * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    shortEdge -= edgeBiasU;
                    longEdge += edgeBiasV;
                    shortEdge -= 0.25F;
                    longEdge += 0.25F;
                }
                drawScanlines(shortEdge, shortSlope, longEdge, longSlope, super.midX,
                              super.maxX, widen, instanceIndex);
            } else {
                if (widen) {
                    edgeBiasU = longSlope * 0.5F;
                    edgeBiasV = shortSlope * 0.5F;
                    if (edgeBiasU < 0.0F)
                        edgeBiasU = -edgeBiasU;
                    if (edgeBiasV < 0.0F)
                        edgeBiasV = -edgeBiasV;
                    if (edgeBiasU < 0.5F)
                        edgeBiasU = 0.5F;
                    if (edgeBiasV < 0.5F)
                        edgeBiasV = 0.5F;
                    longEdge -= edgeBiasU;
                    shortEdge += edgeBiasV;
                    longEdge -= 0.25F;
                    shortEdge += 0.25F;
                }
                drawScanlines(longEdge, longSlope, shortEdge, shortSlope, super.midX,
                              super.maxX, widen, instanceIndex);
            }
        }
    }

    /**
     * Each row's float edges become an end-exclusive column range, clamped to 0 and clipHeight.
     * The row's depth and the 16.16 coordinates of every active channel are set at the first
     * column, optionally cells are tagged for coverage, and the span is handed to activeMode or to
     * fillSpan. rowStart and rowEnd arrive as row numbers and are turned into buffer offsets. row
     * keeps counting actual rows for the depth and coordinate terms.
     */
    private final void drawScanlines
            (float leftEdge, float leftSlope, float rightEdge, float rightSlope, int rowStart, int rowEnd,
             boolean widen, int instanceIndex) {
        int row = rowStart;
        // Row numbers become buffer offsets of rowStride each.
        rowStart *= super.rowStride;
        for (rowEnd *= super.rowStride; rowStart < rowEnd; row++) {
            int firstColumn = (int) leftEdge;
            // The int cast truncates toward zero, so negative values are floored first; +1 starts
            // at the next column. For example, leftEdge = -0.5 gives 0 and leftEdge = 2.3 gives 3.
            if (leftEdge < 0.0F && leftEdge != firstColumn)
                firstColumn--;
            firstColumn++;
            if (firstColumn < 0)
                firstColumn = 0;
            // The right edge is floored the same way and 1 is added, giving an exclusive end. For
            // example, rightEdge = 7.6 gives 8, so the last column drawn is 7.
            int endColumn = (int) rightEdge;
            if (rightEdge < 0.0F && rightEdge != endColumn)
                endColumn--;
            endColumn++;
            if (endColumn > super.clipHeight)
                endColumn = super.clipHeight;
            // Depth at the first column of the span; fillSpan steps it by dzdx.
            depthValue = firstColumn * super.dzdx + row * super.dzdy
                    + super.zOrigin;
            // Adding edgeBiasU back to the left edge, and taking edgeBiasV off the right edge,
            // leaves each edge 0.25 outside its unwidened position, truncated to a column. Span
            // renderers can read the results.
            clipU = (int) (leftEdge + edgeBiasU);
            clipV = (int) (rightEdge - edgeBiasV);
            int pixel = firstColumn + rowStart;
            // When the clamped range is empty or reversed, the row draws nothing, but the edges
            // still advance below.
            int span = endColumn + rowStart - pixel;
            if (span > 0) {
                // relX equals the first column of the span. Each active channel's coordinate there
                // is column · step + row · row step + origin in 16.16, and span renderers step on
                // from that value.
                int relX = pixel - rowStart;
                if ((activeChannels & 1) != 0) {
                    texU = relX * duDx + row * duDy + texUOrigin;
                    texV = relX * dvDx + row * dvDy + texVOrigin;
                }
                if ((activeChannels & 2) != 0) {
                    lightU = relX * lightDuDx + row * lightDuDy + lightUOrigin;
                    lightV = relX * lightDvDx + row * lightDvDy + lightVOrigin;
                }
                if ((activeChannels & 4) != 0) {
                    mapU = relX * mapDuDx + row * mapDuDy + mapUOrigin;
                    mapV = relX * mapDvDx + row * mapDvDy + mapVOrigin;
                }
                // The 16.16 edge values are evaluated at the first column and then stepped by each
                // edge's column term, so a cell is tested without any multiply inside the loop.
                if (super.geometry.trackCoverage) {
                    float[] cellDepths = super.geometry.cellDepths;
                    int[] cellTags = super.geometry.cellTags;
                    float currentDepth = depthValue;
                    int column = pixel - row * super.rowStride;
                    int rowIndex = row;
                    int endPos = pixel + span;
                    int dotA = (edgeNormAx * column + edgeNormAy * rowIndex
                                + edgeOffsetA);
                    int dotB = (edgeNormBx * column + edgeNormBy * rowIndex
                                + edgeOffsetB);
                    int dotC = (edgeNormCx * column + edgeNormCy * rowIndex
                                + edgeOffsetC);
                    for (int pixPos = pixel; pixPos < endPos; pixPos++) {
                        // A cell takes this batch's tag instanceIndex when all three edge values
                        // are non-negative and its depth is not below the stored one.
                        if ((dotA >= 0 && dotB >= 0 && dotC >= 0)
                            && !(currentDepth < cellDepths[pixPos])) {
                            cellTags[pixPos] = instanceIndex;
                            cellDepths[pixPos] = currentDepth;
                        }
                        currentDepth += super.dzdx;
                        dotA += edgeNormAx;
                        dotB += edgeNormBx;
                        dotC += edgeNormCx;
                    }
                }
                // renderSpan receives the buffer index, the length, the column, the row and this
                // rasterizer, so it can read the coordinates and sampling state set above.
                if (TriangleRasterizer.activeMode != null) {
                    TriangleRasterizer.activeMode.renderSpan
                        (pixel, span, pixel - row * super.rowStride, row,
                         this);
                } else
                    fillSpan(pixel, span, pixel - row * super.rowStride,
                             row);
            }
            // The next row starts one stride further on, and each edge moves by its slope per row.
            rowStart += super.rowStride;
            leftEdge += leftSlope;
            rightEdge += rightSlope;
        }
    }

    /**
     * The lookup uses the light-map position (lightU, lightV, shiftV, lightWidth) on whatever
     * array is passed in. An index outside the level falls back to texel 0. A texel with bit 31
     * clear is returned as it is. A texel with bit 31 set triggers a blend of the 2x2 texels
     * around the point, taken half a texel back.
     */
    protected final int sampleBilinear(int[] textureData) {
        int index = (lightV >>> shiftV) * lightWidth + (lightU >>> shiftV);
        if (index < 0 || index >= lightTexelCount)
            index = 0;
        int t0 = textureData[index];
        if ((t0 & ~0x7fffffff) != 0) {
            int u0 = lightU - roundingV;
            int v0 = lightV - roundingV;
            index = ((v0 >> shiftV) * lightWidth
                 + (u0 >> shiftV));
            if (index < 0 || index + lightWidth + 1 >= lightTexelCount)
                index = 0;
            int t1 = textureData[index];
            int t2 = textureData[index + 1];
            int t3 = textureData[index + lightWidth];
            int t4 = textureData[index + lightWidth + 1];
            int ufrac = u0 >> subShiftV & 0xff;
            int uleft = 256 - ufrac;
            int vfrac = v0 >> subShiftV & 0xff;
            int vleft = 256 - vfrac;
            // Each weight is the product of two 8-bit fractions shifted down by 9, so the four
            // weights add up to 128. For example, ufrac = vfrac = 128 gives 32 for each. w4 takes
            // the remainder, so rounding losses land on the last texel.
            int w1 = uleft * vleft >> 9;
            int w2 = ufrac * vleft >> 9;
            int w3 = uleft * vfrac >> 9;
            int w4 = 128 - w1 - w2 - w3;
            // The upper bytes are shifted down by 7 before the multiply so that weight times value
            // fits in an int. Multiplying by weights that add up to 128 restores their position.
            // The lower bytes are multiplied first and then shifted down by 7. The masks clear bit
            // 31, so a blended result never carries the bilinear flag.
            return (((t1 & 0x7f00ff00) >>> 7) * w1
                    + ((t2 & 0x7f00ff00) >>> 7) * w2
                    + ((t3 & 0x7f00ff00) >>> 7) * w3
                    + ((t4 & 0x7f00ff00) >>> 7) * w4 & 0x7f00ff00)
                   | (((t1 & 0xff00ff) * w1 + (t2 & 0xff00ff) * w2
                       + (t3 & 0xff00ff) * w3 + (t4 & 0xff00ff) * w4
                       >> 7) & 0xff00ff);
        }
        return t0;
    }

    /**
     * Same blend as sampleBilinear on an explicit level: u and v are 16.16 coordinates, shift the
     * texel shift, subShift the fraction shift, rounding the half texel, and width by height the
     * level size.
     */
    protected final static int sampleBilinearTexture
        (int u, int v, int shift, int subShift, int rounding,
         int[] texels, int width, int height) {
        // Out-of-range indices fall back to texel 0 here, exactly as in sampleBilinear.
        int index = (v >>> shift) * width + (u >>> shift);
        if (index < 0 || index >= width * height)
            index = 0;
        int t0 = texels[index];
        if ((t0 & ~0x7fffffff) != 0) {
            int u0 = u - rounding;
            int v0 = v - rounding;
            index = ((v0 >> shift) * width
                      + (u0 >> shift));
            if (index < 0 || index + width + 1 >= width * height)
                index = 0;
            int t1 = texels[index];
            int t2 = texels[index + 1];
            int t3 = texels[index + width];
            int t4 = texels[index + width + 1];
            int ufrac = u0 >> subShift & 0xff;
            int uleft = 256 - ufrac;
            int vfrac = v0 >> subShift & 0xff;
            int vleft = 256 - vfrac;
            int w1 = uleft * vleft >> 9;
            int w2 = ufrac * vleft >> 9;
            int w3 = uleft * vfrac >> 9;
            int w4 = 128 - w1 - w2 - w3;
            // (t >> 7) & 0xfe01fe keeps the same bits as (t & 0x7f00ff00) >>> 7 in sampleBilinear,
            // so the two helpers blend identically.
            return ((((t1 >> 7) & 0xfe01fe) * w1
                     + ((t2 >> 7) & 0xfe01fe) * w2
                     + ((t3 >> 7) & 0xfe01fe) * w3
                     + ((t4 >> 7) & 0xfe01fe) * w4)
                    & 0x7f00ff00)
                   | ((((t1 & 0xff00ff) * w1 + (t2 & 0xff00ff) * w2
                        + (t3 & 0xff00ff) * w3
                        + (t4 & 0xff00ff) * w4)
                       >> 7) & 0xff00ff);
        }
        return t0;
    }

    protected final static int sampleMipLevel
        (int u, int v, int level, MipmapTexture texture) {
        // A level past the last one is clamped to the last. Coordinates are in the units of the
        // shift used, so the texel at this level is u >> (16 + level).
        if (level >= texture.levelCount)
            level = texture.levelCount - 1;
        int shift = 16 + level;
        int subShift = 8 + level;
        int rounding = 32768 << level;
        int[] texels = texture.levels[level];
        int width = texture.levelWidth(level);
        int height = texture.levelHeight(level);
        // The clamp keeps u and v between half a texel and just under the far edge less half a
        // texel, so both the texel read and the 2x2 block at u - rounding stay inside the level.
        // For example, width 8 at level 0 gives maxU = 491519, texel 7, and u0 = 458751, texel 6,
        // so the neighbour at 7 exists.
        int maxU = (width << shift) - rounding - 1;
        int maxV = (height << shift) - rounding - 1;
        if (u < rounding)
            u = rounding;
        if (v < rounding)
            v = rounding;
        if (u > maxU)
            u = maxU;
        if (v > maxV)
            v = maxV;
        int t0 = texels[(v >> shift) * width + (u >> shift)];
        // Blending also needs the level to be wider and taller than 4 texels. Smaller levels
        // return the flagged texel unblended.
        if ((t0 & ~0x7fffffff) != 0 && width > 4 && height > 4) {
            int u0 = u - rounding;
            int v0 = v - rounding;
            int uvi = (u0 >> shift) + (v0 >> shift) * width;
            int t1 = texels[uvi];
            int t2 = texels[uvi + 1];
            int t3 = texels[uvi + width];
            int t4 = texels[uvi + width + 1];
            int du = u0 >> subShift & 0xff;
            int _du = 256 - du;
            int dv = v0 >> subShift & 0xff;
            int _dv = 256 - dv;
            int w1 = _du * _dv >> 9;
            int w2 = du * _dv >> 9;
            int w3 = _du * dv >> 9;
            int w4 = 128 - w1 - w2 - w3;
            return ((((t1 >> 7) & 0xfe01fe) * w1
                     + ((t2 >> 7) & 0xfe01fe) * w2
                     + ((t3 >> 7) & 0xfe01fe) * w3
                     + ((t4 >> 7) & 0xfe01fe) * w4)
                    & 0x7f00ff00)
                   | ((((t1 & 0xff00ff) * w1 + (t2 & 0xff00ff) * w2
                        + (t3 & 0xff00ff) * w3 + (t4 & 0xff00ff) * w4)
                       >> 7) & 0xff00ff);
        }
        return t0;
    }

    /**
     * The arguments come as (y, x) pairs. Distances are later evaluated as p · edgeNormX + q ·
     * edgeNormY + edgeOffset, with p in the place of these y arguments and q in the place of the x
     * arguments. Each edge normal is perpendicular to its edge and scaled to unit length, so
     * distances are in pixels.
     */
    final void drawSpan(float y0, float x0, float y1, float x1,
                        float y2, float x2) {

        /*** normals and distances ***/
        edgeNormX[0] = -(x1 - x0);
        edgeNormY[0] = y1 - y0;
        edgeNormX[1] = -(x2 - x1);
        edgeNormY[1] = y2 - y1;
        edgeNormX[2] = -(x0 - x2);
        edgeNormY[2] = y0 - y2;

        // Dividing by the length makes each normal a unit vector, so that coverageMask and the
        // lookup table can read a distance as a fraction of a pixel.
        float invLength = (1.0F / ((float) Math.sqrt((edgeNormX[0]
                                                            * edgeNormX[0]
                                                            + (edgeNormY[0]
                                                               * edgeNormY[0])))));
        edgeNormX[0] *= invLength;
        edgeNormY[0] *= invLength;

        invLength = (1.0F / ((float) Math.sqrt((edgeNormX[1]
                                                            * edgeNormX[1]
                                                            + (edgeNormY[1]
                                                               * edgeNormY[1])))));
        edgeNormX[1] *= invLength;
        edgeNormY[1] *= invLength;

        invLength = (1.0F / ((float) Math.sqrt((edgeNormX[2]
                                                            * edgeNormX[2]
                                                            + (edgeNormY[2]
                                                               * edgeNormY[2])))));
        edgeNormX[2] *= invLength;
        edgeNormY[2] *= invLength;

        // doubleArea is negative for the other winding order. Flipping all three normals then
        // makes points inside the triangle give non-negative distances for either order.
        float doubleArea = ((y1 - y0) * (x2 - x0)
                        - (y2 - y0) * (x1 - x0));
        if (doubleArea < 0.0F) {
            edgeNormX[0] = -edgeNormX[0];
            edgeNormY[0] = -edgeNormY[0];
            edgeNormX[1] = -edgeNormX[1];
            edgeNormY[1] = -edgeNormY[1];
            edgeNormX[2] = -edgeNormX[2];
            edgeNormY[2] = -edgeNormY[2];
        }

        // The 16.16 copies drive the per-cell edge test in drawScanlines and coverage code
        // elsewhere.
        edgeNormAx = (int) (edgeNormX[0] * 65536.0F);
        edgeNormBx = (int) (edgeNormX[1] * 65536.0F);
        edgeNormCx = (int) (edgeNormX[2] * 65536.0F);
        edgeNormAy = (int) (edgeNormY[0] * 65536.0F);
        edgeNormBy = (int) (edgeNormY[1] * 65536.0F);
        edgeNormCy = (int) (edgeNormY[2] * 65536.0F);

        // Either endpoint lies on the edge, so the offset is the same line either way and the
        // choice affects only float rounding; the endpoint with the smaller x is used. The int
        // offset is built from the 16.16 normals, so it is in 16.16 as well.
        if (x0 < x1) {
            edgeOffset[0] = -(y0 * edgeNormX[0] + x0 * edgeNormY[0]);
            edgeOffsetA = (int) (-y0 * edgeNormAx - x0 * edgeNormAy);
        } else {
            edgeOffset[0] = -(y1 * edgeNormX[0] + x1 * edgeNormY[0]);
            edgeOffsetA = (int) (-y1 * edgeNormAx - x1 * edgeNormAy);
        }

        if (x1 < x2) {
            edgeOffset[1] = -(y1 * edgeNormX[1] + x1 * edgeNormY[1]);
            edgeOffsetB = (int) (-y1 * edgeNormBx - x1 * edgeNormBy);
        } else {
            edgeOffset[1] = -(y2 * edgeNormX[1] + x2 * edgeNormY[1]);
            edgeOffsetB = (int) (-y2 * edgeNormBx - x2 * edgeNormBy);
        }

        if (x2 < x0) {
            edgeOffset[2] = -(y2 * edgeNormX[2] + x2 * edgeNormY[2]);
            edgeOffsetC = (int) (-y2 * edgeNormCx - x2 * edgeNormCy);
        } else {
            edgeOffset[2] = -(y0 * edgeNormX[2] + x0 * edgeNormY[2]);
            edgeOffsetC = (int) (-y0 * edgeNormCx - x0 * edgeNormCy);
        }

        // -1 tells coverageMask to look up each edge's table row again for the new normals.
        lutIndexC = -1;
        lutIndexB = -1;
        lutIndexA = -1;
    }

    /**
     * One edge's line is replaced by the segment from start to end. The new normal is flipped when
     * it points against the previous one, so the inside stays on the non-negative side. It depends
     * on drawSpan having set the previous normal; a zero previous normal gives a dot product of 0,
     * and nothing is flipped.
     */
    final void drawEdge(int edge, float startY, float startX, float endY,
                        float endX) {
        float oldNormX = edgeNormX[edge];
        float oldNormY = edgeNormY[edge];

        edgeNormX[edge] = -(endX - startX);
        edgeNormY[edge] = endY - startY;

        float invLength = (1.0F / ((float) Math.sqrt((edgeNormX[edge]
                                                            * edgeNormX[edge]
                                                            + (edgeNormY[edge]
                                                               * edgeNormY[edge])))));
        edgeNormX[edge] *= invLength;
        edgeNormY[edge] *= invLength;

        float dot
            = oldNormX * edgeNormX[edge] + oldNormY * edgeNormY[edge];
        if (dot < 0.0F) {
            edgeNormX[edge] = -edgeNormX[edge];
            edgeNormY[edge] = -edgeNormY[edge];
        }

        // The 16.16 normal and the table row follow the replacing edge too.
        if (edge == 0) {
            edgeNormAx = (int) (edgeNormX[0] * 65536.0F);
            edgeNormAy = (int) (edgeNormY[0] * 65536.0F);
            lutIndexA = -1;
        }
        if (edge == 1) {
            edgeNormBx = (int) (edgeNormX[1] * 65536.0F);
            edgeNormBy = (int) (edgeNormY[1] * 65536.0F);
            lutIndexB = -1;
        }
        if (edge == 2) {
            edgeNormCx = (int) (edgeNormX[2] * 65536.0F);
            edgeNormCy = (int) (edgeNormY[2] * 65536.0F);
            lutIndexC = -1;
        }

        // As in drawSpan, the endpoint with the smaller x anchors the offset, and only this edge's
        // int offset changes.
        if (startX < endX) {
            edgeOffset[edge] = -(startY * edgeNormX[edge] + startX * edgeNormY[edge]);
            if (edge == 0)
                edgeOffsetA = (int) (-startY * edgeNormAx - startX * edgeNormAy);
            if (edge == 1)
                edgeOffsetB = (int) (-startY * edgeNormBx - startX * edgeNormBy);
            if (edge == 2)
                edgeOffsetC = (int) (-startY * edgeNormCx - startX * edgeNormCy);
        } else {
            edgeOffset[edge] = -(endY * edgeNormX[edge]
                            + endX * edgeNormY[edge]);
            if (edge == 0)
                edgeOffsetA = (int) (-endY * edgeNormAx - endX * edgeNormAy);
            if (edge == 1)
                edgeOffsetB = (int) (-endY * edgeNormBx - endX * edgeNormBy);
            if (edge == 2)
                edgeOffsetC = (int) (-endY * edgeNormCx - endX * edgeNormCy);
        }
    }

    final void computeGradients() {
        // The third map supplies the steps only when the light map is inactive and the third map
        // is active; every other case uses the light-map steps.
        if ((activeChannels & 2) == 0
            && (activeChannels & 4) != 0) {
            // The pair (0.97, 0.242) has a length of about 1, so it rotates the column and row
            // step vectors. >> 2 takes a quarter of each, so four subsamples span one pixel on a
            // grid tilted against the texel axes. The same rotated grid, at 0.2425 and 0.0605, is
            // used by the lookup table and by sampleBumpedMasked.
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
            float maxDu
                = Math.max(absValue(mapDuDx),
                           absValue(mapDuDy));
            float maxDv
                = Math.max(absValue(mapDvDx),
                           absValue(mapDvDy));
            // halfLargest and smaller come from the larger absolute step per axis. minGradient is
            // half the smaller of these, in 16.16. 1.52E-5 is close to 1/65536, so mipThreshold is
            // half the largest step measured in texels.
            float halfLargest
                = Math.max(maxDu, maxDv) * 0.5F;
            float smaller
                = Math.min(maxDu, maxDv);
            minGradient = smaller * 0.5F;
            mipThreshold = (int) (halfLargest * 1.52E-5);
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
            float maxDu
                = Math.max(Math.abs(lightDuDx),
                           Math.abs(lightDuDy));
            float maxDv
                = Math.max(Math.abs(lightDvDx),
                           Math.abs(lightDvDy));
            float halfLargest
                = Math.max(maxDu, maxDv) * 0.5F;
            float smaller
                = Math.min(maxDu, maxDv);
            minGradient = smaller * 0.5F;
            mipThreshold = (int) (halfLargest * 1.52E-5);
        }
        // Each bias is -1.5 times the summed column and row steps, which moves from the pixel
        // centre to the first subsample of the 4x4 grid. For example, stepU = rowStepU = 4096
        // gives biasU = -12288, and the subsamples then fall at -1.5, -0.5, 0.5 and 1.5 steps.
        biasU = -(stepU + rowStepU + (stepU + rowStepU >> 1));
        biasV = -(stepV + rowStepV + (stepV + rowStepV >> 1));
        // The edge normals get the same rotation and quarter scale, so that distances can be
        // stepped subsample by subsample on the tilted grid.
        for (int i = 0; i < 3; i++) {
            rotatedNormalX[i] = (edgeNormX[i] * 0.97F
                                 + edgeNormY[i] * 0.242F);
            rotatedNormalY[i] = (edgeNormY[i] * 0.97F
                                 - edgeNormX[i] * 0.242F);
            rotatedNormalX[i] *= 0.25;
            rotatedNormalY[i] *= 0.25;
        }
    }

    /**
     * Entry i holds the number of set bits in byte i; the first static block fills it.
     */
    static final int bitCountTable[] = new int[256];

    /**
     * A point exactly on an edge, at distance 0, counts as inside.
     */
    final boolean isInsideEdges(float x, float y) {
        for (int i = 0; i < 3; i++) {
            float distance
                = (x * edgeNormX[i] + y * edgeNormY[i]
                   + edgeOffset[i]);
            if (distance < 0.0F)
                return false;
        }
        return true;
    }

    /**
     * fillSpan uses this integer form, passing the column as the first argument and the row as the
     * second.
     */
    final boolean isInsideEdgesAt(int x, int y) {
        for (int i = 0; i < 3; i++) {
            float distance
                = (x * edgeNormX[i] + y * edgeNormY[i]
                   + edgeOffset[i]);
            if (distance < 0.0F)
                return false;
        }
        return true;
    }

    /*
     * Maps an edge normal to the start of its row in the coverage lookup
     * table.
     */
    static int lutAngleIndex(float nx, float ny) {
        // The normal is placed on the perimeter of the square used to build the table, and this
        // gives the parameter t that the static block uses to build that side's rows. Each branch
        // inverts one side: bottom where ny < -|nx|, right where nx >= |ny|, top where ny >= |nx|,
        // and left where nx < -|ny|.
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
        // 0.17677 is close to 1/5.6569, so this is the row number times lutHeight. Because * binds
        // tighter than &, the mask is (lutWidth - 1) · lutHeight = 0x3fe0, which both wraps the
        // row and aligns it to a row start. For example, t = 1.0 gives 2896, which masks to 2880,
        // the start of row 90.
        return (int) (angle * (lutWidth * lutHeight * 0.17677F)) & (lutWidth - 1) * lutHeight;
    }

    /*
     * Builds the 4x4 subsample coverage mask of a pixel from its distances to
     * the three edges; edges farther away than the threshold do not cut it.
     */
    final int coverageMask(int distA, int distB, int distC) {
        // With all 16 bits set, an edge whose distance is 34800 or more leaves the mask unchanged,
        // and each edge below that ANDs in its table mask. Each table column stands for 4096 units
        // of distance, rounded to nearest, and lutHalf centres distance 0. For example, distA = 0
        // reads column 16 and distA = -65536 reads column 0.
        int mask = 65535;
        if (distA < 34800) {
            // The row for each edge is looked up once per triangle. drawSpan resets the three
            // indices to -1, and drawEdge the one of the edge it replaces.
            if (lutIndexA == -1) {
                // lutHalf is added once here, so that index computations later only add the
                // rounded distance.
                lutIndexA = lutAngleIndex(edgeNormX[0], edgeNormY[0]) + lutHalf;
            }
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
    final int sampleFiltered(int[] texels, boolean checkLevel) {
        // In the checkLevel path, bits 24 to 30 of the texel, scaled by the light-map level, are
        // compared against mipThreshold. For example, a top byte of 3 at level 0 against a
        // mipThreshold of 2.5 returns the texel itself. Out-of-range positions return texel 0.
        if (checkLevel) {
            int index = (lightV >> shiftV) * lightWidth + (lightU >> shiftV);
            if (index < 0 || index >= lightTexelCount) {
                return texels[0];
            }
            int texel = texels[index];
            int texelLevel = (texel & 0x7f000000) >>> 24 << shiftV - 16;
            if (mipThreshold < texelLevel) {
                return texel;
            }
        }
        // lowDetail was set in drawBatch when the steps are small, and one bilinear sample then
        // replaces the 16 subsamples.
        if (lowDetail) {
            return sampleBilinear(texels);
        }
        // The upper bytes are shifted down by 4 before summing, so sixteen of them add back to
        // their own position without overflow. The lower bytes are summed and then shifted down by
        // 4. Each sum is thus the average of the 16 subsamples.
        int sumHigh = 0;
        int sumLow = 0;
        int u = lightU + biasU;
        int v = lightV + biasV;
        // After four column steps, rowSkip undoes them and moves one row step, starting the next
        // row of the grid.
        int rowSkipU = rowStepU - (stepU << 2);
        int rowSkipV = rowStepV - (stepV << 2);
        int row = 4;
        while (row > 0) {
            int col = 4;
            while (col > 0) {
                int index = (v >>> shiftV) * lightWidth + (u >>> shiftV);
                int texel;
                if (index >= 0 && index < lightTexelCount) {
                    texel = texels[index];
                } else {
                    texel = texels[0];
                }
                sumHigh += (texel & 0x7f00ff00) >> 4;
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
    final int sampleFilteredMasked(int[] texels, boolean checkLevel, int mask) {
        // Unlike sampleFiltered, this level check clamps the texel position to the level instead
        // of falling back to texel 0. The stored level is reduced by 1 before it is scaled and
        // compared.
        if (checkLevel) {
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
            int texel = texels[texY * lightWidth + texX];
            int texelLevel = (texel & 0x7f000000) >>> 24;
            texelLevel--;
            int threshold = texelLevel << shiftV - 16;
            if (mipThreshold < threshold) {
                // A texel with bit 31 set is blended by sampleBilinear. The colour is then scaled
                // by count/16. For example, 8 covered subsamples halve each channel.
                int color;
                if ((texel & 0x80000000) == 0) {
                    color = texel;
                } else {
                    color = sampleBilinear(texels);
                }
                int low = color & 0xff00ff;
                int high = (color & 0x7f00ff00) >> 8;
                int count = coverageCount(mask);
                return low * count >> 4 & 0xff00ff | high * count << 4 & 0x7f00ff00;
            }
        }
        // The lowDetail path scales one bilinear sample by the coverage in the same way.
        if (lowDetail) {
            int color = sampleBilinear(texels);
            return (color & 0xff00ff) * coverageCount(mask) >> 4 & 0xff00ff
                    | ((color & 0x7f00ff00) >> 8) * coverageCount(mask) << 4 & 0x7f00ff00;
        }
        // Each row of the grid uses 4 mask bits, lowest first. Uncovered subsamples add nothing,
        // and the sum is still divided by 16, so the result already carries the coverage weight.
        // For example, mask 0x000f gives the average of the top row times 4/16.
        int sumHigh = 0;
        int sumLow = 0;
        int rowU = lightU + biasU;
        int rowV = lightV + biasV;
        // The loop ends once no mask bits remain, so rows after the last covered one are never
        // visited.
        while (mask != 0) {
            int u = rowU;
            int v = rowV;
            for (int bits = mask & 0xf; bits != 0; bits >>= 1) {
                if ((bits & 1) != 0) {
                    int index = (v >>> shiftV) * lightWidth + (u >>> shiftV);
                    int texel;
                    if (index >= 0 && index < lightTexelCount) {
                        texel = texels[index];
                    } else {
                        texel = texels[0];
                    }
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
    final int sampleBaseTexture(int[] texels) {
        int u = texU;
        int v = texV;
        // Both axes use shiftU and roundingU, and the clamp keeps the 2x2 block inside the
        // texture, as in sampleMipLevel.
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
        int texel = texels[(v >> shiftU) * super.textureWidth + cellX];
        // Blending needs bit 31 set and a level larger than 4 by 4, as in sampleMipLevel.
        if ((texel & 0x80000000) != 0 && super.textureWidth > 4 && super.textureHeight > 4) {
            int u0 = u - roundingU;
            int v0 = v - roundingU;
            int index = (v0 >> shiftU) * super.textureWidth + (u0 >> shiftU);
            int t1 = texels[index];
            int t2 = texels[index + 1];
            int t3 = texels[index + super.textureWidth];
            int t4 = texels[index + super.textureWidth + 1];
            int du = u0 >> subShiftU & 0xff;
            int _du = 256 - du;
            int dv = v0 >> subShiftU & 0xff;
            int _dv = 256 - dv;
            int w1 = _du * _dv >> 9;
            int w2 = du * _dv >> 9;
            int w3 = _du * dv >> 9;
            int w4 = 128 - w1 - w2 - w3;
            // The sum is shifted by 6 instead of 7, which doubles each channel. The masks 0x1fe00
            // and 0x1fe01fe keep the 9 bits a doubled byte needs, and the top byte is dropped.
            return ((t1 & 0xff00) * w1 + (t2 & 0xff00) * w2 + (t3 & 0xff00) * w3
                    + (t4 & 0xff00) * w4 >> 6 & 0x1fe00)
                   | ((t1 & 0xff00ff) * w1 + (t2 & 0xff00ff) * w2
                      + (t3 & 0xff00ff) * w3 + (t4 & 0xff00ff) * w4 >> 6 & 0x1fe01fe);
        }
        // An unblended texel is doubled by the shift; its top bit moves up with it.
        return texel << 1;
    }

    /*
     * Samples the main texture displaced by the bump offsets stored in the
     * light map (or the third map when no light map is active).
     */
    final int sampleBumped(int[] texels, MipmapTexture texture, int x, int y,
                           int uFromDu, int uFromDv, int vFromDu, int vFromDv) {
        // The bump data is read at the light-map position, or at the third-map position when only
        // the third map is active; the fields chosen here must match the map that texels holds.
        // The bump texel's bits 16 to 23 and 8 to 15 are offsets centred on 127, and they displace
        // texU and texV.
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
        // A position outside the bump map skips displacement and samples the main texture at its
        // current level.
        if (cellY >= 0 && cellX >= 0 && cellY < height && cellX < width) {
            int bump = texels[cellY * width + cellX];
            // Bits 24 to 27 give the level to sample, raised to at least the main texture's loaded
            // level.
            int level = bump >> 24 & 0xf;
            if (level < shiftU - 16) {
                level = shiftU - 16;
            }
            // The bump texel's low 7 bits, scaled by its level, are compared against mipThreshold
            // + 2. For example, 5 at shift 17 is 10, and a mipThreshold of 7 then takes the
            // single-lookup path.
            if (mipThreshold + 2.0F < (bump & 0x7f) << shift - 16) {
                // 8355584 is 0x7f7f00, both offset bytes at 127, which would give zero offsets.
                // With bit 31 also clear, the undisplaced main texture is returned directly.
                if ((bump & 0x80ffff00) == 8355584) {
                    return sampleMipLevel(texU, texV, level, texture);
                }
                if ((bump & 0x80000000) != 0) {
                    bump = sampleBilinearTexture(u, v, shift, subShift, rounding, texels, width, height);
                }
                // Each offset runs from -127 to 128, and after << 8 it is added to the 16.16
                // coordinate. For example, du = 10 with uFromDu = 256 moves texU by 655360, which
                // is 10 texels.
                int du = ((bump & 0xff0000) >> 16) - 127;
                int dv = ((bump & 0xff00) >> 8) - 127;
                return sampleMipLevel(texU + (du * uFromDu + dv * uFromDv << 8),
                        texV + (du * vFromDu + dv * vFromDv << 8), level, texture);
            }
            // Four bump samples are taken on a 2x2 grid. biasU · 0.666 is about -1 subsample step,
            // and steps of 2 reach +1, so the samples sit one step either side of the pixel.
            int sumHigh = 0;
            int sumLow = 0;
            int samples = 0;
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
                        int sample = sampleBilinearTexture(sampleU, sampleV, shift, subShift, rounding, texels, width, height);
                        // Samples with zero offsets are skipped and later replaced by the
                        // undisplaced colour. bumpOffsetX and bumpOffsetY keep the last offsets
                        // used.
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
            // When some samples were skipped, the undisplaced colour fills their share. For
            // example, 3 samples give (sum + base) / 4.
            if (samples == 4) {
                return sumHigh >> 2 & 0xff00 | sumLow >> 2 & 0xff00ff;
            }
            int missing = 4 - samples;
            int base = sampleMipLevel(texU, texV, level, texture);
            return sumHigh + (base & 0xff00) * missing >> 2 & 0xff00
                    | sumLow + (base & 0xff00ff) * missing >> 2 & 0xff00ff;
        }
        return sampleMipLevel(texU, texV, shiftU - 16, texture);
    }

    /*
     * Like sampleBumped, but weighted by the subsamples set in the coverage
     * mask; pointX and pointY locate the pixel for the edge tests.
     */
    final int sampleBumpedMasked(int[] texels, MipmapTexture texture, int mask, int x, int y,
                                 int uFromDu, int uFromDv, int vFromDu, int vFromDv,
                                 float pointX, float pointY) {
        // count, 0 to 16, is the number of covered subsamples, and every result below is scaled by
        // count/16.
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
        // The bump map is chosen, its texel located and the level and threshold found exactly as
        // in sampleBumped.
        if (cellY >= 0 && cellX >= 0 && cellY < height && cellX < width) {
            int bump = texels[cellY * width + cellX];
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
                        bump = sampleBilinearTexture(u, v, shift, subShift, rounding, texels, width, height);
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
            // The 16-bit mask is walked as four 2x2 quadrants. mask & 0x33 selects the current
            // quadrant, a shift of 2 moves to the right-hand quadrant, and the loop's shift of 4
            // completes a drop of two rows. row and col take -1 and +1, one subsample step either
            // side of the pixel.
            int row = -1;
            for (; mask != 0; mask >>= 4) {
                int col = -1;
                while (col < 2) {
                    // A fully covered quadrant, equal to 51 (0x33), is always sampled. A partly
                    // covered one is sampled only if its centre, on the same rotated grid as the
                    // lookup table, passes isInsideEdges.
                    if ((mask & 0x33) != 0 && ((mask & 0x33) == 51
                            || isInsideEdges(pointX + 0.2425F * col + 0.0605F * row,
                                    pointY + 0.2425F * row - 0.0605F * col))) {
                        int sampleU = u + col * stepU + row * rowStepU;
                        int sampleV = v + col * stepV + row * rowStepV;
                        int index = (sampleV >> shift) * width + (sampleU >> shift);
                        if (index >= 0 && index < width * height) {
                            // A bump texel with bit 31 clear counts as flat and later takes the
                            // undisplaced colour. A flagged texel is blended and used to displace
                            // the main-texture sample.
                            if ((texels[index] & 0x80000000) == 0) {
                                flatSamples++;
                            } else {
                                int sample = sampleBilinearTexture(sampleU, sampleV, shift, subShift, rounding, texels, width, height);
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
            // Four displaced samples average as sum/4 · count/16, which is sum · count >> 6.
            if (bumpedSamples == 4) {
                return sumHigh * count >> 6 & 0xff00 | sumLow * count >> 6 & 0xff00ff;
            }
            int base = sampleMipLevel(texU, texV, level, texture);
            // With no quadrant sampled, both sums are zero and the result is the undisplaced
            // colour scaled by count/16.
            if (bumpedSamples == 0 && flatSamples == 0) {
                return sumHigh + ((base & 0xff00) * count >> 4) & 0xff00
                        | sumLow + ((base & 0xff00ff) * count >> 4) & 0xff00ff;
            }
            // Flat samples count as the undisplaced colour.
            int totalHigh = sumHigh + (base & 0xff00) * flatSamples;
            int totalLow = sumLow + (base & 0xff00ff) * flatSamples;
            // sampleWeights[n] is 256/n rounded down, so scale is 16 · count / n, and the result
            // is the average over the n samples times count/16. For example, n = 2 and count = 16
            // give scale 128, which halves the total.
            int scale = 16 * count * sampleWeights[flatSamples + bumpedSamples] >> 8;
            return totalLow * scale >> 8 & 0xff00ff | totalHigh * scale >> 8 & 0xff00;
        }
        // Outside the bump map the main texture is sampled at its loaded level and scaled by
        // coverage.
        int color = sampleMipLevel(texU, texV, shiftU - 16, texture);
        return (color & 0xff00) * count >> 4 & 0xff00 | (color & 0xff00ff) * count >> 4 & 0xff00ff;
    }

    /* Number of set bits in the low 16 bits of a coverage mask. */
    static final int coverageCount(int mask) {
        // For example, mask 0x0f0f gives 4 + 4 = 8; bits above 15 are ignored.
        return bitCountTable[mask & 0xff] + bitCountTable[mask >> 8 & 0xff];
    }

    /*** Data ***/
    int bumpOffsetX;
    /**
     * bumpOffsetX and bumpOffsetY hold the last offsets computed by the filtered bump paths.
     */
    int bumpOffsetY;
    int spanCount;
    int fillColor;
    int scratchInt0;
    int scratchInt1;
    int scratchInt2;
    float[] texCoords0 = null;
    float[] texCoords1 = null;
    float[] texCoords2 = null;
    /**
     * This is the depth at the current pixel. drawScanlines sets it at each span start and
     * fillSpan steps it by dzdx.
     */
    float depthValue;
    /**
     * These are the main-texture coordinate at the span start and its 16.16 steps per column (Dx)
     * and per row (Dy); the light-map and third-map groups below follow the same layout.
     */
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
    /**
     * Each channel's coordinate at column 0, row 0, in 16.16, is computed by drawBatch from the
     * vertex 0 coordinate.
     */
    int texUOrigin;
    int texVOrigin;
    int lightUOrigin;
    int lightVOrigin;
    int mapUOrigin;
    int mapVOrigin;
    float mapUOverZ0;
    float mapVOverZ0;
    float mapUOverZ1;
    float mapVOverZ1;
    float mapUOverZ2;
    float mapVOverZ2;
    float lightUOverZ0;
    float lightVOverZ0;
    float lightUOverZ1;
    float lightVOverZ1;
    float lightUOverZ2;
    float lightVOverZ2;
    /**
     * activeMask lists the channels a batch must have, and activeChannels holds the bits that
     * drawBatch found and kept.
     */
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
    /**
     * These are the per-channel texel shift, 8-bit fraction shift and half-texel rounding for the
     * loaded level, U for the main texture, V for the light map and W for the third map.
     */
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
    /**
     * These are the rotated quarter-pixel subsample steps and the start bias from
     * computeGradients, shared by the filtered and bump samplers.
     */
    int stepU;
    int rowStepU;
    int rowStepV;
    int stepV;
    int biasU;
    int biasV;
    float[] rotatedNormalX = new float[3];
    float[] rotatedNormalY = new float[3];
    /**
     * mipThreshold is half the largest step in texels and is compared against per-texel levels.
     * minGradient is in 16.16 and decides lowDetail.
     */
    float mipThreshold;
    float minGradient;
    /**
     * These are the left and right edge columns of the current row without the slope widening,
     * which drawScanlines sets for span renderers.
     */
    int clipU;
    int clipV;
    int[] pairTable = {99, 101, 53, 53, 83, 83, 86, 54};
    /**
     * Entry n, for n from 1 to 4, is 256/n rounded down, and sampleBumpedMasked uses it to divide
     * by the sample count.
     */
    int[] sampleWeights = {256, 256, 128, 85, 64};
    /**
     * These are the outward edge shifts of the current half-triangle from drawBatch, kept so that
     * drawScanlines can remove them again.
     */
    float edgeBiasU;
    float edgeBiasV;
    /**
     * The table is static and shared by all instances: lutWidth rows of lutHeight entries, with
     * distances rounded by lutRound and shifted by lutShift.
     */
    static int lutWidth;
    static int lutHeight;
    static int lutShift;
    static int[] lut;
    static int lutHalf;
    static int lutRound;
    /**
     * Each is the cached table row of one edge, where -1 means not yet looked up.
     */
    int lutIndexA = -1;
    int lutIndexB = -1;
    int lutIndexC = -1;

    /**
     * These are the 16.16 edge normals and offsets that drawSpan and drawEdge derive from the
     * float arrays.
     */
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
        // Each pass clears the lowest set bit, so the count equals the number of set bits. For
        // example, 6 (110) becomes 100 and then 0, giving 2.
        for (int i = 0; i < 256; i++) {
            int bits = i;
            bitCountTable[i] = 0;
            while (bits != 0) {
                bits = bits & bits - 1;
                bitCountTable[i]++;
            }
        }
    }

    static {
        // Each table entry is a 16-bit mask of the 4x4 rotated subsamples that lie at a
        // non-negative distance from an edge with a given normal and centre distance. Bits run
        // four per row, lowest first, which is the order coverageMask, sampleFilteredMasked and
        // sampleBumpedMasked read them in.
        lutWidth = 512;
        lutHeight = 32;
        lutShift = 12;
        lut = null;
        lutHalf = lutHeight >> 1;
        // lutRound is half of the 4096-unit column width, so distances round to the nearest
        // column.
        lutRound = 1 << lutShift - 1;
        lut = new int[lutWidth * lutHeight];
        // The row parameter walks the perimeter of a square whose corners are at (±0.707, ±0.707).
        // Each of the four quarters spans lutWidth/4 rows, and 128 * step is about 1.414, the side
        // length. Row 0 starts at (-0.707, -0.707).
        float step = 5.6569F / lutWidth;
        // These are the same rotated steps as computeGradients uses, (0.97, 0.242) times 0.25. The
        // start is 1.5 steps back along both axes, so the 16 subsamples sit around the pixel
        // centre.
        float colStepX = 0.2425F;
        float colStepY = 0.0605F;
        float rowStepX = -colStepY;
        float rowStepY = 0.2425F;
        float startX = -colStepX * 1.5F - rowStepX * 1.5F;
        float startY = -colStepY * 1.5F - rowStepY * 1.5F;
        for (int i = 0; i < lutWidth; i++) {
            float t = i * step;
            float ny;
            float nx;
            // The four quarters of the rows walk the bottom, right, top and left sides of the
            // square, the inverse of lutAngleIndex.
            if (i < lutWidth >> 1) {
                if (i < lutWidth >> 2) {
                    ny = -0.707F;
                    nx = t - 0.707F;
                } else {
                    nx = 0.707F;
                    ny = t - 2.12F;
                }
            } else if (i < (lutWidth >> 1) + (lutWidth >> 2)) {
                nx = (-t) + 3.54F;
                ny = 0.707F;
            } else {
                nx = -0.707F;
                ny = (-t) + 4.95F;
            }
            // The point on the square is scaled to unit length before it is used as a normal.
            float invLength
                = 1.0F / (float) Math.sqrt((nx * nx
                                                     + ny * ny));
            nx *= invLength;
            ny *= invLength;
            for (int column = 0; column < lutHeight; column++) {
                // Column c stands for a centre distance of (c - 16)/16 pixel. For example, column
                // 0 is -1, column 16 is 0 and column 31 is 15/16.
                float distance
                    = ((float) column - (float) lutHalf) / (float) lutHalf;
                int bit = 1;
                float sampleDist = distance + startX * nx + startY * ny;
                float columnDelta
                    = colStepX * nx + colStepY * ny;
                // rowDelta takes back the four column steps of the inner loop and adds one row
                // step.
                float rowDelta
                    = (rowStepX * nx + rowStepY * ny
                       - columnDelta * 4.0F);
                int mask = 0;
                for (int row = 4; row > 0; row--) {
                    for (int col = 4; col > 0; col--) {
                        if (sampleDist < 0.0F)
                            mask |= bit;
                        bit <<= 1;
                        sampleDist += columnDelta;
                    }
                    sampleDist += rowDelta;
                }
                // The loop sets a bit for each subsample at a negative distance, so the XOR leaves
                // the bits of subsamples on the inside.
                lut[i * lutHeight + column] = mask ^ 0xffff;
            }
        }
    }
}
