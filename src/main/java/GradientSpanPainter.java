/*
 * Fills the covered pixels of one scanline with a single paint. The paint is a solid colour, a
 * linear or radial gradient read from a 257-entry colour table, or a texture sampled through an
 * inverse transform, either nearest or bilinear. The painter also owns the edges drawn with that
 * paint, kept in a doubly linked list that is stored in parallel arrays and ordered by currentX.
 * addEntry inserts an edge and enlists the painter once in a priority-ordered paint array;
 * sortEntries restores x order after edges move, drawEntries hands each edge to the
 * SortedIndexPool in links, and removeExpired drops finished edges and steps the rest. The
 * blendSpan methods then sweep per-lane pools from left to right. They use the lane coverage to
 * skip uncovered runs and, except in blendSpanTexture, to scale the paint's alpha before blending
 * into the destination row.
 */
import java.awt.Point;

final class GradientSpanPainter {
    /**
     * Storage for the edge list: a node is an index into entries, nextIndex and prevIndex, and -1
     * ends the list in either direction. Node indices also key links.firstSlots and
     * links.lastSlots, so those arrays must stay in step whenever nodes are renumbered, as the
     * growth step in addEntry does.
     */
    private EdgeScanStepper[] entries;
    private int[] prevIndex;
    /**
     * Last node of the list, or -1 when the list is empty; every insert, swap and unlink keeps it
     * in step with headIndex.
     */
    private int tailIndex;
    /**
     * Length of entries, nextIndex and prevIndex; it starts at 32 in initNodes and doubles in
     * addEntry when size reaches it.
     */
    private int maxCount;
    /**
     * headIndex is the first node in x order, or -1. size is the next unused slot rather than a
     * count of live nodes. removeExpired unlinks nodes without lowering it, and it drops back only
     * when the list empties, on reset, or when addEntry compacts the arrays.
     */
    int headIndex, size;
    int[] nextIndex;
    /**
     * Created by the first addEntry with this painter and the current maxCount; drawEntries passes
     * each edge to it together with the edge's node index.
     */
    SortedIndexPool links;
    /**
     * fillType 0 marks a solid colour, as set by the first constructor and setColor, while the
     * gradient constructor stores the caller's value. priority orders painters in the array filled
     * by addEntry, with lower values first.
     */
    int color, lastAlpha, priority, fillType, startIndex, endIndex, capacity;
    /**
     * True while this painter sits in the paint array filled by addEntry, so later edges do not
     * enlist it again; reset clears it.
     */
    boolean queued;
    int[] keysA, keysB;
    SceneGroup group;
    /**
     * transform maps device positions in 8-bit fixed point to gradient space and is set by the
     * gradient constructor. inverseTransform maps positions in 16.16 fixed point to texel
     * coordinates for the texture methods.
     */
    AffineTransform transform, inverseTransform;
    MipmapTexture texture;
    ColorTransform colorFilter;
    boolean hasAlphaMask;
    Point scratchPoint;
    int uStep, vStep;
    /**
     * ARGB colours indexed 0 to 256 by gradient position. The gradient constructor builds it once,
     * and blendSpanTransformed and blendSpanRadial read it after clamping their index into that
     * range.
     */
    int[] colorTable;
    boolean bilinear;
    /**
     * Per-lane coverage for the current blend. lanePhase is the coverage in effect at the current
     * pixel, and laneDelta holds the part of recent edge events that takes effect one pixel later.
     * Both are sized MAX_LANES, so laneCount passed to the blend methods must not exceed 8.
     */
    int[] lanePhase, laneDelta;
    int windingCount;
    int[] solidRow = null;
    static final int MAX_LANES = 8;

    /**
     * Creates a solid-colour painter with the ARGB colour _color; the edge list itself is
     * allocated by the first addEntry.
     */
    GradientSpanPainter(int _color) {
        fillType = 0;
        color = _color;
        lastAlpha = 256;
        endIndex = 0;
        startIndex = 0;
        capacity = 32;
        keysA = new int[capacity];
        keysB = new int[capacity];
        queued = false;
        scratchPoint = new Point(0, 0);
        links = null;
        lanePhase = new int[MAX_LANES];
        laneDelta = new int[MAX_LANES];
    }

    /**
     * Creates a gradient painter: the gradient and shape matrices are combined and inverted into
     * transform, and count stops of colors at offsets are expanded into colorTable. offsets must
     * hold at least one value, because offsets[0] is read before count is checked, and stops are
     * consumed in the order given.
     */
    GradientSpanPainter(int _fillType, int count, int[] colors, int[] offsets,
                        AffineTransform gradientMatrix, AffineTransform shapeMatrix) {
        fillType = _fillType;
        lastAlpha = 255;
        AffineTransform shape = new AffineTransform(shapeMatrix);
        // Quartering shapeMatrix also quarters its translation, and the shift below is applied after that.
        // For example, a translateX of 400 becomes 100 and then 25600.
        shape.m00 /= 4;
        shape.m11 /= 4;
        shape.m10 /= 4;
        shape.m01 /= 4;
        shape.translateX /= 4;
        shape.translateY /= 4;
        // The gradient's translation gets the same 8-bit shift as the shape's, matching the
        // fixed-point device positions (x << 8, y << 8) that the blend methods feed through
        // transform.
        AffineTransform gradient = new AffineTransform(gradientMatrix);
        shape.translateX <<= 8;
        shape.translateY <<= 8;
        gradient.translateX <<= 8;
        gradient.translateY <<= 8;
        transform = AffineTransform.multiply(gradient, shape);
        // An axis-aligned matrix with a zero scale has no inverse and is not inverted; both
        // diagonal entries are set to zero.
        if (transform.m10 == 0 && transform.m01 == 0
                && (transform.m00 == 0 || transform.m11 == 0)) {
            transform.m11 = 0;
            transform.m00 = 0;
        } else
            transform = transform.invert();
        // 257-entry ARGB lookup, linearly interpolated between the gradient stops
        colorTable = new int[257];
        // The loop keeps one segment [startOffset, endOffset] between two stops. Before the first
        // stop the segment collapses onto offsets[0], so every stage up to that offset takes
        // colors[0].
        int startOffset = 0;
        int endOffset = offsets[0];
        int endColor = colors[0];
        int startColor = endColor;
        int index = 1;
        for (int stage = 0; stage <= 256; stage++) {
            // Past the current end, the segment slides on to the next stop. After the last stop
            // the end is pinned at 256 and endColor is left unchanged, so the remaining stages
            // repeat the last colour.
            if (stage > endOffset) {
                startOffset = endOffset;
                startColor = endColor;
                if (index < count) {
                    endOffset = offsets[index];
                    endColor = colors[index++];
                } else
                    endOffset = 256;
            }
            // For stops at 0 and 255, stage 128 weighs the first colour by 127 and the second by
            // 128, so channels 0 and 255 give (0*127 + 255*128)/255 = 128.
            int endWeight = endOffset - stage;
            int startWeight = stage - startOffset;
            int totalWeight = endWeight + startWeight;
            // totalWeight equals endOffset - startOffset. When it is not positive, as at stage 0
            // with a first stop at offset 0, the start colour is stored as is instead of dividing.
            if (totalWeight > 0) {
                int alpha = ((((startColor >> 24 & 0xff) * endWeight)
                        + (((endColor >> 24) & 0xff) * startWeight))
                        / totalWeight);
                int red = ((((startColor >> 16 & 0xff) * endWeight)
                        + (((endColor >> 16) & 0xff) * startWeight))
                        / totalWeight);
                int green = ((((startColor >> 8 & 0xff) * endWeight)
                        + (((endColor >> 8) & 0xff) * startWeight))
                        / totalWeight);
                int blue = ((((startColor & 0xff) * endWeight)
                        + ((endColor & 0xff) * startWeight)) / totalWeight);
                colorTable[stage] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            } else
                colorTable[stage] = startColor;
        }
        endIndex = 0;
        startIndex = 0;
        capacity = 32;
        keysA = new int[capacity];
        keysB = new int[capacity];
        queued = false;
        scratchPoint = new Point(0, 0);
        links = null;
        lanePhase = new int[MAX_LANES];
        laneDelta = new int[MAX_LANES];
    }

    /**
     * Allocates the list arrays for 32 nodes and empties the list. It is called only from
     * addEntry, just before links is created, so links is sized from the same maxCount.
     */
    private final void initNodes() {
        maxCount = 32;
        entries = new EdgeScanStepper[maxCount];
        size = 0;
        nextIndex = new int[maxCount];
        prevIndex = new int[maxCount];
        headIndex = -1;
        tailIndex = -1;
    }

    /**
     * Switches this painter to a solid fill with the new ARGB colour; the gradient table,
     * transforms and edge list are left as they are.
     */
    void setColor(int _color) {
        fillType = 0;
        color = _color;
    }

    /**
     * Sweeps one row from the leftmost event to the largest endLimit of any lane, blending the
     * colour, after the colour-transform stack, into dest at destOff plus the position. Each
     * lane's pool supplies ascending leading (min) and trailing (max) edge positions with their
     * fractions. Each pass applies every event at the current position, finds the next event of
     * either kind, and treats the pixels up to it as one run of constant coverage.
     */
    void blendSpanSolid(int[] dest, int destOff, int y, ColorTransform[] stack, int depth, SortedIndexPool[] pools, int laneCount) {
        int activeLane = 0, holdLane = 0;
        int nextChange = 10000, prevChange = 10000;
        int limit = 0;
        // Finds the lane with the earliest leading event and the lane with the earliest trailing
        // event, takes limit as the greatest endLimit over all lanes, and clears every lane's
        // coverage.
        for (int i = 0; i < laneCount; i++) {
            int head;
            if ((head = pools[i].peekMin()) < nextChange) {
                nextChange = head;
                activeLane = i;
            }
            int tail;
            if ((tail = pools[i].peekMax()) < prevChange) {
                prevChange = tail;
                holdLane = i;
            }
            int cap;
            if ((cap = pools[i].endLimit()) > limit)
                limit = cap;
            lanePhase[i] = 0;
            laneDelta[i] = 0;
        }
        // The sweep starts at the first leading event, so pixels to its left are not written.
        int pos = destOff + nextChange;
        int activeChange = nextChange;
        // Lane coverages are multiplied together, and the product is scaled back by 4 bits per
        // lane when it is turned into alpha.
        int shift = laneCount << 2;
        int col = color;
        // The painter's own filter is pushed onto the caller's stack in the slot at depth, so
        // stack needs room for one more entry; the caller's depth is unchanged because it is
        // passed by value. With any filter present, the colour is transformed once for the whole
        // row.
        if (this.colorFilter != null)
            stack[depth++] = this.colorFilter;
        if (depth != 0)
            col = ColorTransform.combine(stack, depth).transform(col);
        int a = col >>> 24;
        while (activeChange < limit) {
            while (activeChange == nextChange) {
                int i = pools[activeLane].minFraction;
                // Each event splits its weight across two pixels: 4 - minFraction counts in the event
                // pixel itself, and the remaining minFraction is held in laneDelta. A non-zero delta
                // stops the span after one pixel, and then the delta is folded into lanePhase. So
                // the value written at an edge reflects only its partial coverage.
                lanePhase[activeLane] += 4 - i;
                laneDelta[activeLane] += i;
                nextChange = limit;
                int min = activeLane;
                // After the handled lane's event is popped, the next leading position of every
                // lane is compared and the smallest becomes nextChange, with -1 meaning that lane
                // has none left; if no lane has one, nextChange stays at limit. Several events at
                // the same position are taken in turn by the enclosing loop.
                for (int k = 0; k < laneCount; k++) {
                    int v;
                    if (k == min)
                        v = pools[k].popMin(limit);
                    else
                        v = pools[k].minValueOrNeg();
                    if (v < nextChange && v != -1) {
                        nextChange = v;
                        activeLane = k;
                    }
                }
            }
            while (activeChange == prevChange) {
                int i = pools[holdLane].maxFraction;
                // Trailing edges undo coverage with the same split as leading edges. They remove 4
                // - maxFraction at the event pixel and the remaining maxFraction one pixel later.
                lanePhase[holdLane] -= 4 - i;
                laneDelta[holdLane] -= i;
                prevChange = limit;
                int min = holdLane;
                for (int k = 0; k < laneCount; k++) {
                    int v;
                    if (k == min)
                        v = pools[k].popMax(limit);
                    else
                        v = pools[k].maxValueOrNeg();
                    if (v < prevChange && v != -1) {
                        prevChange = v;
                        holdLane = k;
                    }
                }
            }
            int endChange;
            // The run ends at whichever comes first, the next leading event or the next trailing
            // event.
            if (nextChange < prevChange)
                endChange = nextChange;
            else
                endChange = prevChange;
            // coverMult is the product of lane coverages, so one uncovered lane leaves the whole
            // run uncovered. changeInterval is set when a lane still has a delta to fold in after
            // the first pixel.
            int coverMult = 1;
            boolean changeInterval = false;
            for (int i = 0; i < laneCount; i++) {
                coverMult *= lanePhase[i];
                if (laneDelta[i] != 0)
                    changeInterval = true;
            }
            // Uncovered runs are skipped without touching dest, and pending deltas are folded in
            // at the end of the run.
            if (coverMult == 0) {
                activeChange = endChange;
                pos = destOff + activeChange;
                if (changeInterval)
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
            } else {
                // With two lanes the shift is 8. A coverage product of 256 with colour alpha 255
                // gives 256*255 >> 8 = 255, which takes the opaque branch below, and a product of
                // 128 gives 127.
                int srcAlpha = coverMult * a >> shift;
                if (srcAlpha != 255) {
                    int dstAlpha = 255 - srcAlpha;
                    // cache the last blended pixel so runs of equal destination pixels are blended once
                    int lastIn = 123456;
                    int lastOut = 0;
                    while (true) {
                        int in = dest[pos];
                        if (in == lastIn)
                            dest[pos++] = lastOut;
                        else {
                            lastIn = in;
                            // Green and the red/blue pair are blended in parallel with weights
                            // srcAlpha and 255 - srcAlpha and shifted down 8 bits, and the masks
                            // drop carries between channels. A green of 255 over 0 at srcAlpha 128
                            // gives 255*128 >> 8 = 127. The result is written opaque.
                            int ag = ((col & 0xff00) * srcAlpha) + ((in & 0xff00) * dstAlpha) >> 8 & 0xff00;
                            int rb = ((col & 0xff00ff) * srcAlpha) + ((in & 0xff00ff) * dstAlpha) >> 8 & 0xff00ff;
                            lastOut = ag | rb | 0xff000000;
                            dest[pos++] = lastOut;
                        }
                        // Without a pending delta the loop runs on to endChange. With one, it
                        // stops after a single pixel so the delta can change the coverage of the
                        // next pixel.
                        if ((++activeChange < endChange) && (!changeInterval))
                            continue;
                        break;
                    }
                } else {
                    // solidRow holds at least 1000 copies of the opaque colour and is filled the
                    // first time this branch runs, or a longer span or another colour needs it.
                    // Each span copies its length out of it.
                    int opaqueColor = col | 0xff000000;
                    int advance = endChange - activeChange;
                    if (solidRow == null || solidRow.length < advance || solidRow[0] != opaqueColor) {
                        solidRow = new int[Math.max(1000, advance)];
                        for (int i = 0; i < solidRow.length; i++)
                            solidRow[i] = opaqueColor;
                    }
                    System.arraycopy(solidRow, 0, dest, pos, advance);
                    pos += advance;
                    activeChange += advance;
                }
                // Folding the deltas here completes the two-pixel split of each edge event: the
                // pixel just written got the partial coverage, and the rest applies from the next
                // pixel on.
                if (changeInterval) {
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Same sweep as blendSpanSolid, with the colour read per pixel from colorTable along a linear
     * gradient. The point (first pixel, y) in 8-bit fixed point goes through transform once, and
     * its x is then stepped by a fixed amount per pixel, so only the gradient's x coordinate is
     * used.
     */
    void blendSpanTransformed(int[] dest, int destOff, int y, ColorTransform[] stack, int depth, SortedIndexPool[] pools, int laneCount) {
        int activeLane = 0, holdLane = 0;
        int nextChange = 10000, prevChange = 10000;
        int limit = 0;
        for (int i = 0; i < laneCount; i++) {
            int head;
            if ((head = pools[i].peekMin()) < nextChange) {
                nextChange = head;
                activeLane = i;
            }
            int tail;
            if ((tail = pools[i].peekMax()) < prevChange) {
                prevChange = tail;
                holdLane = i;
            }
            int cap;
            if ((cap = pools[i].endLimit()) > limit)
                limit = cap;
            lanePhase[i] = 0;
            laneDelta[i] = 0;
        }
        int pos = destOff + nextChange;
        int activeChange = nextChange;
        int shift = laneCount << 2;
        scratchPoint.x = activeChange << 8;
        scratchPoint.y = y << 8;
        transform.transformInPlace(scratchPoint);
        int accum = scratchPoint.x;
        // m00 >> 8 is the change in gradient x per device pixel at accum's scale, because
        // positions were fed in with 8 fraction bits.
        int incV = transform.m00 >> 8;
        ColorTransform colorFilter = null;
        if (this.colorFilter != null)
            stack[depth++] = this.colorFilter;
        if (depth != 0)
            colorFilter = ColorTransform.combine(stack, depth);
        while (activeChange < limit) {
            while (activeChange == nextChange) {
                int i = pools[activeLane].minFraction;
                lanePhase[activeLane] += 4 - i;
                laneDelta[activeLane] += i;
                nextChange = limit;
                int min = activeLane;
                for (int k = 0; k < laneCount; k++) {
                    int v;
                    if (k == min)
                        v = pools[k].popMin(limit);
                    else
                        v = pools[k].minValueOrNeg();
                    if (v < nextChange && v != -1) {
                        nextChange = v;
                        activeLane = k;
                    }
                }
            }
            while (activeChange == prevChange) {
                int i = pools[holdLane].maxFraction;
                lanePhase[holdLane] -= 4 - i;
                laneDelta[holdLane] -= i;
                prevChange = limit;
                int min = holdLane;
                for (int k = 0; k < laneCount; k++) {
                    int v;
                    if (k == min)
                        v = pools[k].popMax(limit);
                    else
                        v = pools[k].maxValueOrNeg();
                    if (v < prevChange && v != -1) {
                        prevChange = v;
                        holdLane = k;
                    }
                }
            }
            int endChange;
            if (nextChange < prevChange)
                endChange = nextChange;
            else
                endChange = prevChange;
            int coverMult = 1;
            boolean changeInterval = false;
            for (int i = 0; i < laneCount; i++) {
                coverMult *= lanePhase[i];
                if (laneDelta[i] != 0)
                    changeInterval = true;
            }
            if (coverMult == 0) {
                // Skipped pixels still advance accum, which keeps the gradient position in step
                // with activeChange.
                accum += (endChange - activeChange) * incV;
                activeChange = endChange;
                pos = destOff + activeChange;
                if (changeInterval)
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
            } else {
                while (true) {
                    // accum >> 15 maps gradient x to table steps, and the 128 bias puts x = 0 at
                    // the middle of the table. For example, accum 1 << 22 gives 128 + 128 = 256
                    // and -(1 << 22) gives 0; values beyond these are clamped to the end colours.
                    int offset = (accum >> 15) + 128;
                    accum += incV;
                    if (offset > 256)
                        offset = 256;
                    else if (offset < 0)
                        offset = 0;
                    int in = colorTable[offset];
                    if (colorFilter != null)
                        in = colorFilter.transform(in);
                    // The filter is applied to each pixel before its alpha is taken, and lastAlpha
                    // keeps the most recent blended alpha in the field.
                    lastAlpha = coverMult * (in >>> 24) >> shift;
                    if (lastAlpha == 255)
                        dest[pos++] = in | 0xff000000;
                    else {
                        int a = 255 - lastAlpha;
                        int out = dest[pos];
                        int ag = ((in & 0xff00) * lastAlpha) + ((out & 0xff00) * a) >> 8 & 0xff00;
                        int rb = ((in & 0xff00ff) * lastAlpha) + ((out & 0xff00ff) * a) >> 8 & 0xff00ff;
                        out = ag | rb | 0xff000000;
                        dest[pos++] = out;
                    }
                    if ((++activeChange < endChange) && (!changeInterval))
                        continue;
                    break;
                }
                if (changeInterval) {
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Same sweep with a radial gradient. The table index is the distance of the gradient-space
     * point from its origin, found with an integer square root that is adjusted from the previous
     * pixel's value rather than computed afresh.
     */
    void blendSpanRadial(int[] dest, int destOff, int y, ColorTransform[] stack, int depth, SortedIndexPool[] pools, int laneCount) {
        int activeLane = 0, holdLane = 0;
        int nextChange = 10000, prevChange = 10000;
        int limit = 0;
        for (int i = 0; i < laneCount; i++) {
            int head;
            if ((head = pools[i].peekMin()) < nextChange) {
                nextChange = head;
                activeLane = i;
            }
            int tail;
            if ((tail = pools[i].peekMax()) < prevChange) {
                prevChange = tail;
                holdLane = i;
            }
            int cap;
            if ((cap = pools[i].endLimit()) > limit)
                limit = cap;
            lanePhase[i] = 0;
            laneDelta[i] = 0;
        }
        int shift = laneCount << 2;
        int pos = destOff + nextChange;
        int activeChange = nextChange;
        scratchPoint.x = activeChange << 8;
        scratchPoint.y = y << 8;
        transform.transformInPlace(scratchPoint);
        int accum = scratchPoint.x;
        int yAccum = scratchPoint.y;
        // Both gradient coordinates step per device pixel, by m00 and m10 scaled down by 8 bits
        // like incV in blendSpanTransformed.
        int incX = transform.m00 >> 8;
        int incY = transform.m10 >> 8;
        int offsetDelta = 0;
        // accurateHypot of the start point, scaled down by 14 bits, seeds the radius. It is capped
        // at 256 here, and the per-pixel loop also clamps the lower end.
        int offset = AffineTransform.accurateHypot(accum, yAccum) >> 14;
        if (offset > 256)
            offset = 256;
        ColorTransform colorFilter = null;
        if (this.colorFilter != null)
            stack[depth++] = this.colorFilter;
        if (depth != 0)
            colorFilter = ColorTransform.combine(stack, depth);
        while (activeChange < limit) {
            while (activeChange == nextChange) {
                int i = pools[activeLane].minFraction;
                lanePhase[activeLane] += 4 - i;
                laneDelta[activeLane] += i;
                nextChange = limit;
                int min = activeLane;
                for (int k = 0; k < laneCount; k++) {
                    int v;
                    if (k == min)
                        v = pools[k].popMin(limit);
                    else
                        v = pools[k].minValueOrNeg();
                    if (v < nextChange && v != -1) {
                        nextChange = v;
                        activeLane = k;
                    }
                }
            }
            while (activeChange == prevChange) {
                int i = pools[holdLane].maxFraction;
                lanePhase[holdLane] -= 4 - i;
                laneDelta[holdLane] -= i;
                prevChange = limit;
                int min = holdLane;
                for (int k = 0; k < laneCount; k++) {
                    int v;
                    if (k == min)
                        v = pools[k].popMax(limit);
                    else
                        v = pools[k].maxValueOrNeg();
                    if (v < prevChange && v != -1) {
                        prevChange = v;
                        holdLane = k;
                    }
                }
            }
            int endChange;
            if (nextChange < prevChange)
                endChange = nextChange;
            else
                endChange = prevChange;
            int coverMult = 1;
            boolean changeInterval = false;
            for (int i = 0; i < laneCount; i++) {
                coverMult *= lanePhase[i];
                if (laneDelta[i] != 0)
                    changeInterval = true;
            }
            if (coverMult == 0) {
                activeChange = endChange;
                pos = destOff + activeChange;
                // Unlike the linear sweep, a skipped run recomputes the gradient point at the run
                // end and reseeds the radius, instead of stepping accum and yAccum across the gap.
                scratchPoint.x = activeChange << 8;
                scratchPoint.y = y << 8;
                transform.transformInPlace(scratchPoint);
                accum = scratchPoint.x;
                yAccum = scratchPoint.y;
                offsetDelta = 0;
                offset = AffineTransform.accurateHypot(accum, yAccum) >> 14;
                if (offset > 256)
                    offset = 256;
                if (changeInterval)
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
            } else {
                while (true) {
                    // dsq is the squared distance with each coordinate scaled down by 14 bits, the
                    // seed's scale. The loops below move offset until offset squared is at most
                    // dsq and dsq is at most (offset + 1) squared, capped at 256. For example, dsq
                    // 50 starting from offset 9 steps down to 7, since 49 <= 50 <= 64.
                    int delta = accum >> 14;
                    int dsq = delta * delta;
                    delta = yAccum >> 14;
                    dsq += delta * delta;
                    offset += offsetDelta;
                    if (offset < 0)
                        offset = 0;
                    else if (offset > 256)
                        offset = 256;
                    // adjust the previous radius until it brackets the integer square root of dsq
                    while (dsq < offset * offset)
                        offset--;
                    while (offset < 256 && dsq > (offset + 1) * (offset + 1))
                        offset++;
                    accum += incX;
                    yAccum += incY;
                    int in = colorTable[offset];
                    if (colorFilter != null)
                        in = colorFilter.transform(in);
                    lastAlpha = (coverMult * (in >>> 24)) >> shift;
                    if (lastAlpha == 255)
                        dest[pos++] = in | 0xff000000;
                    else {
                        int a = 255 - lastAlpha;
                        int out = dest[pos];
                        int ag = (((in & 0xff00) * lastAlpha) + ((out & 0xff00) * a)) >> 8 & 0xff00;
                        int rb = (((in & 0xff00ff) * lastAlpha) + ((out
                                & 0xff00ff) * a)) >> 8 & 0xff00ff;
                        out = ag | rb | 0xff000000;
                        dest[pos++] = out;
                    }
                    if ((++activeChange < endChange) && (!changeInterval))
                        continue;
                    break;
                }
                if (changeInterval) {
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Same sweep for a texture fill with nearest-texel sampling. Coverage only decides which runs
     * are drawn, so partial coverage does not fade the texels, and no colour transform is applied.
     */
    void blendSpanTexture(int[] dest, int destOff, int y, SortedIndexPool[] pools, int laneCount) {
        int activeLane = 0, holdLane = 0;
        int nextChange = 10000, prevChange = 10000;
        int limit = 0;
        for (int i = 0; i < laneCount; i++) {
            int head;
            if ((head = pools[i].peekMin()) < nextChange) {
                nextChange = head;
                activeLane = i;
            }
            int tail;
            if ((tail = pools[i].peekMax()) < prevChange) {
                prevChange = tail;
                holdLane = i;
            }
            int cap;
            if ((cap = pools[i].endLimit()) > limit)
                limit = cap;
            lanePhase[i] = 0;
            laneDelta[i] = 0;
        }
        int pos = destOff + nextChange;
        int activeChange = nextChange;
        int shift = laneCount << 2;
        // The row start (0, y) in 16.16 fixed point goes through inverseTransform, and u and v
        // then move by m00 and m10 per pixel. The top 16 bits of u and v are the texel column and
        // row.
        scratchPoint.x = 0;
        scratchPoint.y = y << 16;
        inverseTransform.transformInPlace(scratchPoint);
        int accum = scratchPoint.x;
        int yAccum = scratchPoint.y;
        int incU = inverseTransform.m00;
        int incV = inverseTransform.m10;
        int texW = texture.width3;
        int texH = texture.height3;
        int[] texels = texture.pixels;
        int u = accum + incU * activeChange;
        int v = yAccum + incV * activeChange;
        while (activeChange < limit) {
            while (activeChange == nextChange) {
                int i = pools[activeLane].minFraction;
                lanePhase[activeLane] += 4 - i;
                laneDelta[activeLane] += i;
                nextChange = limit;
                int min = activeLane;
                for (int k = 0; k < laneCount; k++) {
                    int v2;
                    if (k == min)
                        v2 = pools[k].popMin(limit);
                    else
                        v2 = pools[k].minValueOrNeg();
                    if (v2 < nextChange && v2 != -1) {
                        nextChange = v2;
                        activeLane = k;
                    }
                }
            }
            while (activeChange == prevChange) {
                int i = pools[holdLane].maxFraction;
                lanePhase[holdLane] -= 4 - i;
                laneDelta[holdLane] -= i;
                prevChange = limit;
                int min = holdLane;
                for (int k = 0; k < laneCount; k++) {
                    int v2;
                    if (k == min)
                        v2 = pools[k].popMax(limit);
                    else
                        v2 = pools[k].maxValueOrNeg();
                    if (v2 < prevChange && v2 != -1) {
                        prevChange = v2;
                        holdLane = k;
                    }
                }
            }
            int endChange;
            if (nextChange < prevChange)
                endChange = nextChange;
            else
                endChange = prevChange;
            int coverMult = 1;
            boolean changeInterval = false;
            for (int i = 0; i < laneCount; i++) {
                coverMult *= lanePhase[i];
                if (laneDelta[i] != 0)
                    changeInterval = true;
            }
            if (coverMult == 0) {
                u += (endChange - activeChange) * incU;
                v += (endChange - activeChange) * incV;
                activeChange = endChange;
                pos = destOff + activeChange;
                if (changeInterval)
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
            } else {
                // Within a covered run the texel row is fixed at the run's first pixel and the
                // columns are then read consecutively; outside the texture the edge texel is read.
                // u and v are advanced past the whole run here for the next one.
                int row = Math.min(Math.max(v >> 16, 0), texH - 1) * texW;
                int col = u >> 16;
                u += (endChange - activeChange) * incU;
                v += (endChange - activeChange) * incV;
                while (true) {
                    int in = texels[row + Math.min(Math.max(col++, 0), texW - 1)];
                    // A texel whose masked alpha bits equal the compared constant is copied as is,
                    // and a zero texel leaves dest unchanged. Any other texel is combined with
                    // dest by FragmentBuffer.blendColor, and the result gets the 0x7f000000 bits.
                    int a = in & 0x7f000000;
                    if (a == 2130706432)
                        dest[pos] = in;
                    else if (in != 0)
                        dest[pos] = 0x7f000000 | FragmentBuffer.blendColor(dest[pos], in);
                    pos++;
                    if ((++activeChange < endChange) && (!changeInterval))
                        continue;
                    break;
                }
                if (changeInterval) {
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Same sweep for a texture with an optional colour transform and coverage-scaled alpha. When
     * bilinear is set, each pixel mixes the four texels around the sample point; otherwise only
     * the nearest texel is read.
     */
    void blendSpanBilinear(int[] dest, int destOff, int y, ColorTransform[] stack, int depth, SortedIndexPool[] pools, int laneCount) {
        int activeLane = 0, holdLane = 0;
        int nextChange = 10000, prevChange = 10000;
        int limit = 0;
        for (int i = 0; i < laneCount; i++) {
            int head;
            if ((head = pools[i].peekMin()) < nextChange) {
                nextChange = head;
                activeLane = i;
            }
            int tail;
            if ((tail = pools[i].peekMax()) < prevChange) {
                prevChange = tail;
                holdLane = i;
            }
            int cap;
            if ((cap = pools[i].endLimit()) > limit)
                limit = cap;
            lanePhase[i] = 0;
            laneDelta[i] = 0;
        }
        int pos = destOff + nextChange;
        int activeChange = nextChange;
        int shift = laneCount << 2;
        scratchPoint.x = 0;
        scratchPoint.y = y << 16;
        inverseTransform.transformInPlace(scratchPoint);
        int accum = scratchPoint.x;
        int yAccum = scratchPoint.y;
        int incU = inverseTransform.m00;
        int incV = inverseTransform.m10;
        int texW = texture.width3;
        int texH = texture.height3;
        int[] texels = texture.pixels;
        int srcAlpha = 0;
        // Both start coordinates are biased by 16384, a quarter of one step in the 16.16 units of
        // incU and incV.
        int u = accum + incU * activeChange + 16384;
        int v = yAccum + incV * activeChange + 16384;
        ColorTransform colorFilter = null;
        if (this.colorFilter != null)
            stack[depth++] = this.colorFilter;
        if (depth != 0)
            colorFilter = ColorTransform.combine(stack, depth);
        while (activeChange < limit) {
            while (activeChange == nextChange) {
                int i = pools[activeLane].minFraction;
                lanePhase[activeLane] += 4 - i;
                laneDelta[activeLane] += i;
                nextChange = limit;
                int min = activeLane;
                for (int k = 0; k < laneCount; k++) {
                    int v2;
                    if (k == min)
                        v2 = pools[k].popMin(limit);
                    else
                        v2 = pools[k].minValueOrNeg();
                    if (v2 < nextChange && v2 != -1) {
                        nextChange = v2;
                        activeLane = k;
                    }
                }
            }
            while (activeChange == prevChange) {
                int i = pools[holdLane].maxFraction;
                lanePhase[holdLane] -= 4 - i;
                laneDelta[holdLane] -= i;
                prevChange = limit;
                int min = holdLane;
                for (int k = 0; k < laneCount; k++) {
                    int v2;
                    if (k == min)
                        v2 = pools[k].popMax(limit);
                    else
                        v2 = pools[k].maxValueOrNeg();
                    if (v2 < prevChange && v2 != -1) {
                        prevChange = v2;
                        holdLane = k;
                    }
                }
            }
            int endChange;
            if (nextChange < prevChange)
                endChange = nextChange;
            else
                endChange = prevChange;
            int coverMult = 1;
            boolean changeInterval = false;
            for (int i = 0; i < laneCount; i++) {
                coverMult *= lanePhase[i];
                if (laneDelta[i] != 0)
                    changeInterval = true;
            }
            if (coverMult == 0) {
                u += (endChange - activeChange) * incU;
                v += (endChange - activeChange) * incV;
                activeChange = endChange;
                pos = destOff + activeChange;
                if (changeInterval)
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
            } else {
                while (true) {
                    // The top-left texel is clamped into the texture. At the last column or row,
                    // the right or lower neighbour offset becomes 0, so the four samples fall back
                    // onto edge texels and every index stays inside the texture.
                    int tx0 = u >> 16;
                    int ty0 = v >> 16;
                    int right = 1;
                    int down = texW;
                    if (tx0 < 0)
                        tx0 = 0;
                    else if (tx0 >= texW - 1) {
                        tx0 = texW - 1;
                        right = 0;
                    }
                    if (ty0 < 0)
                        ty0 = 0;
                    else if (ty0 >= texH - 1) {
                        ty0 = texH - 1;
                        down = 0;
                    }
                    int in;
                    if (bilinear) {
                        int p00 = texels[ty0 * texW + tx0];
                        int p10 = texels[ty0 * texW + tx0 + right];
                        int p01 = texels[ty0 * texW + tx0 + down];
                        int p11 = texels[ty0 * texW + tx0 + down + right];
                        // The fractions are the 8 bits just below the integer texel position of v
                        // and u, from 0 to 255.
                        int yFrac = v >> 8 & 0xff;
                        int xFrac = u >> 8 & 0xff;
                        // Each weight is the product of the two axis fractions scaled down by 8
                        // bits, so the four weights sum to at most 254. At xFrac = yFrac = 0,
                        // weight0 is 255*255 >> 8 = 254 and the other three are 0.
                        int weight0 = (255 - xFrac) * (255 - yFrac) >> 8;
                        int weight1 = xFrac * (255 - yFrac) >> 8;
                        int weight2 = (255 - xFrac) * yFrac >> 8;
                        int weight3 = xFrac * yFrac >> 8;
                        // Alpha is mixed from all four texels before transparent ones are dropped,
                        // and it is kept in bits 8 to 15 of alphaSum, ready to be shifted into the
                        // top byte.
                        int alphaSum = (p00 >> 24 & 0xff) * weight0 + ((p10
                                >> 24 & 0xff) * weight1) + ((p01 >> 24 & 0xff) * weight2) + ((p11 >> 24 & 0xff) * weight3) & 0xff00;
                        // fully transparent texels do not contribute colour
                        if ((p00 >> 24 & 0xff) == 0)
                            weight0 = 0;
                        if ((p10 >> 24 & 0xff) == 0)
                            weight1 = 0;
                        if ((p01 >> 24 & 0xff) == 0)
                            weight2 = 0;
                        if ((p11 >> 24 & 0xff) == 0)
                            weight3 = 0;
                        // sum is the weight left after transparent texels are dropped. A sum of 0
                        // gives a fully transparent result, more than 253 uses the weights
                        // directly, and any other value is renormalised below.
                        int sum = weight0 + weight1 + weight2 + weight3;
                        if (sum == 0)
                            in = 0;
                        else if (sum > 253) {
                            // Each channel's weighted sum is masked to bits 8 to 15, which is the
                            // channel after dividing by 256, and then moved into place. A single
                            // blue value of 255 with weight 254 gives 64770 & 0xff00, which
                            // becomes 253 after the shift.
                            int accPart = (p00 & 0xff) * weight0 + (p10 & 0xff) * weight1 + (p01 & 0xff) * weight2 + (p11 & 0xff) * weight3 & 0xff00;
                            in = accPart >> 8;
                            accPart = (p00 >> 8 & 0xff) * weight0 + (p10 >> 8 & 0xff) * weight1 + (p01 >> 8 & 0xff) * weight2 + (p11 >> 8 & 0xff) * weight3 & 0xff00;
                            in += accPart;
                            accPart = (p00 >> 16 & 0xff) * weight0 + (p10 >> 16 & 0xff) * weight1 + (p01 >> 16 & 0xff) * weight2 + (p11 >> 16 & 0xff) * weight3 & 0xff00;
                            in += accPart << 8;
                            in += alphaSum << 16;
                        } else {
                            // scale is 65536 / sum, so multiplying a channel's weighted sum by it
                            // and keeping bits 16 to 23 divides by sum. For example, xFrac 128 and
                            // yFrac 0 give weights 126 and 127, a sum of 253 and a scale of 259.
                            int scale = 65536 / sum;
                            int accPart = (p00 & 0xff) * weight0 + (p10 & 0xff) * weight1 + (p01 & 0xff) * weight2 + (p11 & 0xff) * weight3;
                            in = (accPart * scale & 0xff0000) >> 16;
                            accPart = ((p00 >> 8 & 0xff) * weight0 + (p10 >> 8 & 0xff) * weight1 + (p01 >> 8 & 0xff) * weight2 + (p11 >> 8 & 0xff) * weight3) * scale;
                            in += (accPart & 0xff0000) >> 8;
                            accPart = ((p00 >> 16 & 0xff) * weight0 + (p10 >> 16 & 0xff) * weight1 + (p01 >> 16 & 0xff) * weight2 + (p11 >> 16 & 0xff) * weight3) * scale;
                            in += accPart & 0xff0000;
                            in |= alphaSum << 16;
                        }
                    } else
                        in = texels[ty0 * texW + tx0];
                    u += incU;
                    v += incV;
                    if (colorFilter != null)
                        in = colorFilter.transform(in);
                    // srcAlpha 0 leaves dest unchanged, 255 overwrites it, and values in between
                    // blend each channel on its own.
                    srcAlpha = coverMult * (in >>> 24) >> shift;
                    if (srcAlpha == 255)
                        dest[pos] = in | 0xff000000;
                    else if (srcAlpha > 0) {
                        int a = 255 - srcAlpha;
                        int out = dest[pos];
                        int rb = (((in & 255) * srcAlpha) + ((out & 255) * a)) >> 8;
                        rb |= (((in & 0xff00) * srcAlpha) + ((out & 0xff00) * a)) >> 8 & 0xff00;
                        rb |= (((in & 0xff0000) * srcAlpha) + ((out & 0xff0000) * a)) >> 8 & 0xff0000;
                        dest[pos] = 0xff000000 | rb;
                    }
                    pos++;
                    if ((++activeChange < endChange) && (!changeInterval))
                        continue;
                    break;
                }
                if (changeInterval) {
                    for (int i = 0; i < laneCount; i++) {
                        lanePhase[i] += laneDelta[i];
                        laneDelta[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Adds an edge to this painter's list at its x position. On the first edge since the last
     * reset, it also inserts this painter into paintObjects ahead of any painter with an equal or
     * greater priority. paintObjects must have room at index paintCount, and the returned count
     * includes this painter when it was added.
     */
    final int addEntry(EdgeScanStepper entry, GradientSpanPainter[] paintObjects, int paintCount) {
        if (links == null) {
            initNodes();
            links = new SortedIndexPool(this, maxCount);
        }
        // When the arrays are full they are doubled, and the live nodes are copied in list order
        // into slots 0 to copied - 1, which reclaims unlinked slots and leaves the list
        // sequential. links.firstSlots and links.lastSlots are remapped in the same order because
        // they are indexed by node.
        if (size == maxCount) {
            maxCount *= 2;
            EdgeScanStepper[] grownEntries = new EdgeScanStepper[maxCount];
            int[] grownPrev = new int[maxCount];
            int[] grownNext = new int[maxCount];
            int[] grownFirst = new int[maxCount];
            int[] grownLast = new int[maxCount];
            int copied = 0;
            for (int node = headIndex; node != -1; node = nextIndex[node]) {
                grownEntries[copied] = entries[node];
                grownPrev[copied] = copied - 1;
                grownNext[copied] = copied + 1;
                grownFirst[copied] = links.firstSlots[node];
                grownLast[copied] = links.lastSlots[node];
                copied++;
            }
            size = copied;
            grownNext[size - 1] = -1;
            headIndex = 0;
            tailIndex = size - 1;
            entries = grownEntries;
            prevIndex = grownPrev;
            nextIndex = grownNext;
            links.firstSlots = grownFirst;
            links.lastSlots = grownLast;
        }
        // The new node takes the next unused slot and starts with no pool slots assigned.
        int newIdx = size++;
        entries[newIdx] = entry;
        links.firstSlots[newIdx] = -1;
        links.lastSlots[newIdx] = -1;
        int insertAt;
        // Walks to the first node whose currentX is not smaller than the new edge's and links the
        // new node in front of it, so a new edge goes ahead of existing edges with the same x;
        // reaching the end appends it at the tail. For x values 3, 5, 5, a new 5 lands between the
        // 3 and the first 5.
        for (insertAt = headIndex; insertAt != -1 && entries[insertAt].currentX < entry.currentX; insertAt = nextIndex[insertAt]) {
        }
        nextIndex[newIdx] = insertAt;
        if (insertAt != -1) {
            int before = prevIndex[insertAt];
            prevIndex[newIdx] = before;
            prevIndex[insertAt] = newIdx;
            if (before != -1) {
                nextIndex[before] = newIdx;
            } else {
                headIndex = newIdx;
            }
        } else {
            prevIndex[newIdx] = tailIndex;
            if (tailIndex != -1) {
                nextIndex[tailIndex] = newIdx;
            } else {
                headIndex = newIdx;
            }
            tailIndex = newIdx;
        }
        // Painters at the end whose priority is at least this one's shift right by one place,
        // which keeps the array in ascending priority. With priorities 1, 3, 3 and a new 3, this
        // painter goes to index 1.
        if (!queued) {
            queued = true;
            int pos;
            for (pos = paintCount; pos != 0 && paintObjects[pos - 1].priority >= priority; pos--)
                paintObjects[pos] = paintObjects[pos - 1];
            paintObjects[pos] = this;
            paintCount++;
        }
        return paintCount;
    }

    /**
     * Restores ascending currentX order after edges have moved by swapping adjacent out-of-order
     * pairs. Each pass scans from the head to the first inversion, swaps that pair and starts
     * over, so the work grows with the number of inversions times the list length; an already
     * ordered list costs one scan.
     */
    final void sortEntries() {
        if (headIndex == -1)
            return;
        while (true) {
            int node = headIndex;
            int next;
            // Equal x values count as ordered, so edges with the same x keep their relative order.
            while ((next = nextIndex[node]) != -1 && entries[node].currentX <= entries[next].currentX)
                node = nextIndex[node];
            if (next == -1)
                break;
            // Swaps node and next by relinking the pointers around them, and updates headIndex or
            // tailIndex when either end of the list changes.
            int prev = prevIndex[node];
            int after = nextIndex[next];
            prevIndex[node] = next;
            nextIndex[node] = after;
            prevIndex[next] = prev;
            nextIndex[next] = node;
            if (prev != -1) {
                nextIndex[prev] = next;
            } else {
                headIndex = next;
            }
            if (after != -1) {
                prevIndex[after] = node;
                continue;
            }
            tailIndex = node;
        }
    }

    /**
     * Passes every edge, in list order, to links together with its node index. Mode 2 uses the
     * non-zero winding rule and any other mode uses the even-odd rule; bounds and firstSubRow are
     * passed through unchanged.
     */
    final void drawEntries(Bounds bounds, boolean firstSubRow) {
        for (int node = headIndex; node != -1; node = nextIndex[node]) {
            EdgeScanStepper edge = entries[node];
            switch (edge.mode) {
                default: {
                    links.addEdgeEvenOdd(edge, bounds, firstSubRow, node);
                    break;
                }
                case 2: {
                    links.addEdgeNonZero(edge, bounds, firstSubRow, node);
                }
            }
        }
    }

    /**
     * Prepares the list for the next row: edges whose endY is at or before y + 1 are unlinked and
     * get lastY -1, and each remaining edge is advanced to y + 1.
     */
    final void removeExpired(int y) {
        int limit = y + 1;
        // Unlinking does not clear the removed node's nextIndex, so the loop can still step from
        // it to the following node.
        for (int node = headIndex; node != -1; node = nextIndex[node]) {
            EdgeScanStepper edge = entries[node];
            if (edge.endY <= limit) {
                edge.lastY = -1;
                int before = prevIndex[node];
                int after = nextIndex[node];
                if (before != -1) {
                    nextIndex[before] = after;
                } else {
                    headIndex = after;
                }
                if (after != -1) {
                    prevIndex[after] = before;
                } else {
                    tailIndex = before;
                }
                // size goes back to 0 only when the last node is removed; otherwise unlinked slots
                // stay in use until addEntry compacts the arrays or reset runs.
                if (headIndex == -1)
                    size = 0;
            } else {
                edge.advanceTo(limit);
            }
        }
    }

    /**
     * Empties the list and clears queued, so the next addEntry enlists the painter again; links
     * and the array sizes are kept. entries must already exist, which holds once addEntry has run.
     */
    final void reset() {
        queued = false;
        headIndex = tailIndex = -1;
        size = 0;
        for (int i = 0; i < maxCount; i++)
            entries[i] = null;
    }

    /**
     * True when no edge is linked in the list.
     */
    final boolean isEmpty() {
        return (headIndex == -1);
    }
}
