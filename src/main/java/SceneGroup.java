/*
 * Holds child nodes and rasterizes them scanline by scanline into a MipmapTexture. Children sit in
 * 64 hashed bucket lists; a child with a clip depth marks later keys as masked through two small
 * key tables. refresh recomputes child transforms and bounds, rebuilds this group's own edge pair,
 * and passes dirty rectangles up to the parent. flushDirty then walks each dirty rectangle through
 * drawRegion, prepareRange and processRow, where scene units are four per pixel. In processRow,
 * edges feed painters on every sub-row, and a pixel row is composited on every fourth sub-row. A
 * nested group is reached through a painter with fillType -1, which recurses into that group's
 * processRow.
 */
import java.awt.Point;

class SceneGroup extends SceneNode
{
    /**
     * Used by flushDirty for its dirtyFlags and by drawRegion for repaint; destroy clears it.
     */
    protected blaze3d renderContext2;

    Canvas drawer;
    /**
     * Zero means prepareRange adds no background rectangle.
     */
    int backgroundColor = 0;
    /**
     * Borrowed from the parent when one is given; otherwise created by the first setSize call.
     */
    MipmapTexture surface;
    int width;
    int height;
    /**
     * 64 bucket heads of doubly linked lists, indexed by key & 0x3f, so keys 6 and 70 share bucket
     * 6. Iteration runs bucket by bucket, newest child first within a bucket.
     */
    SceneNode[] children;
    SceneNode selected = null;
    /**
     * Scene-unit rectangles still to redraw; refresh moves them into the parent's list and clears
     * this one.
     */
    RegionList dirtyRegion;
    /**
     * visibleRect is in pixels; scaledRect is the same range multiplied by four, in scene units.
     */
    Bounds visibleRect;
    Bounds scaledRect;
    /**
     * This group's own edge pair; null means it must be rebuilt, and children null it when they
     * refresh.
     */
    EdgeScanStepper edgeList;
    /**
     * Painters active on the current sub-row, compacted in processRow; taskCount counts the live
     * entries.
     */
    private GradientSpanPainter[] tasks;
    private int taskCount;
    private int currentRow;
    private EdgeScanStepper[] edgePool;
    private int poolUsed;
    private int poolCapacity;
    /**
     * Chain heads of edges, one per sub-row, indexed by row minus scaledRect.yMin.
     */
    private EdgeScanStepper[] rowEdges;
    private int rowCount;
    /**
     * Colour effects stacked by processRow; allocated at construction for a parentless group,
     * otherwise lazily in drawRegion.
     */
    private ColorTransform[] layers;
    private int stackDepth;
    /**
     * Links of the masks open on the current sub-row; slot 0 holds the painter being drawn.
     */
    SortedIndexPool[] stack;
    /**
     * Counts only the children with clipDepth >= 0, so stack needs one slot per mask plus slot 0.
     */
    int childCount = 0;
    /**
     * Two key tables kept in parallel arrays and searched linearly: slots map a key to 1 when it
     * is masked, and targets map a masking key to its clipDepth. Both tables share slotCapacity.
     */
    private int[] slotValues;
    private int[] slotTargets;
    private int[] slotKeys;
    private int[] targetKeys;
    private int slotCount = 0;
    private int targetCount = 0;
    private int slotCapacity = 4;

    boolean dirty = false;

    SceneGroup(blaze3d renderContext, SceneGroup parent, Canvas canvas, int key, Sprite sprite, int frame)
    {
        // A parentless group allocates its own layers, and a child group shares its parent's
        // surface. resetSlots only zeroes the counts, so it is harmless before the arrays exist.
        super(renderContext, parent, new ShapeRenderer(3), key, sprite, frame);
        drawer = canvas;
        dirtyRegion = new RegionList();
        super.bounds = new Bounds();
        renderContext2 = renderContext;
        resetSlots();
        slotValues = new int[slotCapacity];
        slotTargets = new int[slotCapacity];
        slotKeys = new int[slotCapacity];
        targetKeys = new int[slotCapacity];
        children = new SceneNode[64];
        if (parent != null) {
            surface = parent.surface;
        } else {
            layers = new ColorTransform[256];
        }
        tasks = new GradientSpanPainter[1000];
    }

    /**
     * Children are disposed but not unlinked, and the slot tables are emptied by count only.
     */
    void destroy()
    {
        drawer = null;
        if (surface != null) {
            surface.reset();
        }
        surface = null;
        renderContext2 = null;
        edgeList = null;
        for (int bucket = 0; bucket < 64; bucket++) {
            for (SceneNode child = children[bucket]; child != null; child = child.nextSibling) {
                child.dispose();
            }
        }
        resetSlots();
        edgePool = null;
    }

    void addChild(SceneNode node)
    {
        // The node is pushed at the head of its bucket.
        node.nextSibling = children[node.key & 0x3f];
        if (node.nextSibling != null) {
            node.nextSibling.prevSibling = node;
        }
        children[node.key & 0x3f] = node;
        // A child with clipDepth >= 0 masks the keys after it: key 5 with clipDepth 8 sets slots 6, 7
        // and 8 to 1 and target 5 to 8.
        if (node.clipDepth > -1) {
            int key = node.key & 0xffff;
            // Slots run from key + 1 through clipDepth, so a clipDepth at or below the key marks
            // no slots but still records the target.
            for (int slot = key + 1; slot <= node.clipDepth; slot++) {
                putSlot(slot, 1);
            }
            putTarget(key, node.clipDepth);
            childCount++;
        }
    }

    void removeChild(SceneNode node, RegionList region)
    {
        if (node.clipDepth > -1) {
            int key = node.key & 0xffff;
            // The range comes from the stored target, not the node's current clipDepth, so exactly
            // the slots set by addChild are cleared.
            for (int slot = key + 1; slot <= getTargetValue(key); slot++) {
                putSlot(slot, 0);
            }
            putTarget(key, -1);
            childCount--;
        }
        // The node's bounds are added to region before dispose and unlinking.
        node.updateRegion(region);
        node.dispose();
        if (node.nextSibling != null) {
            node.nextSibling.prevSibling = node.prevSibling;
        }
        if (node.prevSibling != null) {
            node.prevSibling.nextSibling = node.nextSibling;
        } else {
            // With no previous sibling the node was the bucket head, so the head moves to its
            // successor.
            children[node.key & 0x3f] = node.nextSibling;
        }
    }

    void updateRegion(RegionList region)
    {
        // Iteration keeps working while removing, because removeChild leaves the removed node's
        // nextSibling intact.
        for (int bucket = 0; bucket < 64; bucket++) {
            for (SceneNode child = children[bucket]; child != null; child = child.nextSibling) {
                removeChild(child, region);
            }
        }
        drawer.invalidate();
    }

    void refresh(boolean force)
    {
        // changed is passed down to every child, so a forced or dirty group makes all its children
        // recompute.
        boolean changed = force | super.dirtyFlag;
        if (changed) {
            if (!super.visible) {
                // A hidden group's old bounds are queued for redraw, so the area it covered gets
                // repainted.
                dirtyRegion.add(super.bounds);
            }
            edgeList = null;
            updateTransform();
            // Bounds are emptied and then rebuilt below as the union of children or of the
            // renderer's output.
            super.bounds.setEmpty();
        }
        if (super.visible || dirty) {
            // With a drawer source, the group is drawn as one texture by drawer.renderer instead
            // of walking its children.
            if (drawer.source == null) {
                for (int bucket = 0; bucket < 64; bucket++) {
                    for (SceneNode child = children[bucket]; child != null; child = child.nextSibling) {
                        child.refresh(changed);
                        super.bounds.union(child.bounds);
                    }
                }

                // edgeList is still null only when this group or a child invalidated it, so the
                // parent's edge list is invalidated too and the change time is stamped.
                if (edgeList == null) {
                    super.parent.edgeList = null;
                    super.dirtyTime = blaze3d.frameCount;
                }

                buildEdges();
            } else {
                drawer.renderer.viewport = super.finalTransform;
                drawer.renderer.render(drawer.source, changed);
                super.bounds.union(drawer.renderer.bounds);

                if (edgeList == null) {
                    super.parent.edgeList = null;
                    super.dirtyTime = blaze3d.frameCount;
                }
                createTask();
            }
        }

        // Dirty rectangles always move up one level, even when the group is neither visible nor
        // dirty.
        super.parent.dirtyRegion.addAll(dirtyRegion);
        dirtyRegion.clear();
        super.dirtyFlag = false;
    }

    void buildEdges()
    {
        if (edgeList != null) {
            return;
        }
        // fillType -1 with group set to this group makes the parent's processRow recurse into this
        // group.
        GradientSpanPainter painter = new GradientSpanPainter(-65281);
        painter.fillType = -1;
        painter.group = this;
        // Priority packs the key above 16 bits, so processRow reads the layer back as priority >>
        // 16.
        painter.priority = (super.key << 16) + 1;
        painter.inverseTransform = new AffineTransform();
        int x1 = super.bounds.xMin;
        int y1 = super.bounds.yMin;
        int x2 = super.bounds.xMax;
        int y2 = super.bounds.yMax;
        // Zero-sized bounds are widened by one unit so the pair spans something: x range 40..40
        // becomes 40..41.
        if (x2 == x1) {
            x2 = x1 + 1;
        }
        if (y2 == y1) {
            y2 = y1 + 1;
        }
        edgeList = createEdgePair(x1, y1, x2, y2, painter);
        // Reallocated because childCount may have changed since the last build.
        stack = new SortedIndexPool[childCount + 1];
    }

    void createTask()
    {
        if (edgeList != null) {
            return;
        }
        GradientSpanPainter painter = new GradientSpanPainter(-65281);
        // fillType 30 routes this painter to blendSpanTexture in processRow.
        painter.fillType = 30;
        painter.priority = (super.key << 16) + 1;
        painter.texture = drawer.renderer.texture;
        painter.inverseTransform = new AffineTransform();
        painter.hasAlphaMask = true;
        // The texture steps are read from a freshly made AffineTransform.
        painter.uStep = painter.inverseTransform.m00;
        painter.vStep = painter.inverseTransform.m10;

        int x1 = super.bounds.xMin;
        int y1 = super.bounds.yMin;
        int x2 = super.bounds.xMax;
        int y2 = super.bounds.yMax;
        if (x2 == x1) {
            x2 = x1 + 1;
        }
        if (y2 == y1) {
            y2 = y1 + 1;
        }
        edgeList = createEdgePair(x1, y1, x2, y2, painter);
    }

    int getDirtyTime()
    {
        // Returns the latest change time among this group and all its descendants, and stores it
        // back into dirtyTime.
        for (int i = 0; i < 64; i++) {
            for (SceneNode child = children[i]; child != null; child = child.nextSibling) {
                int time = child.getDirtyTime();
                if (time > super.dirtyTime) {
                    super.dirtyTime = time;
                }
            }
        }

        return super.dirtyTime;
    }

    Bounds getLocalBounds()
    {
        Bounds result = new Bounds();
        for (int i = 0; i < 64; i++) {
            for (SceneNode child = children[i]; child != null; child = child.nextSibling) {
                // Each child's local bounds are mapped through that child's own transform only,
                // giving bounds in this group's space.
                result.union(child.transform.transformRect(child.getLocalBounds()));
            }
        }

        return result;
    }

    Bounds getBoundsCopy()
    {
        Bounds result = new Bounds();
        // Gives an empty Bounds when children is null.
        if (children != null) {
            for (int i = 0; i < 64; i++) {
                for (SceneNode child = children[i]; child != null; child = child.nextSibling) {
                    result.union(child.getBoundsCopy());
                }
            }
            return result;
        }
        return result;
    }

    /**
     * With exact false only the bounds are tested; with a source the pixel is sampled, so scene
     * point (13, 9) reads pixel (3, 2).
     */
    boolean hitTest(Point point, boolean exact)
    {
        if (super.bounds.contains(point)) {
            if (!exact) {
                return true;
            }
            if (drawer.source != null) {
                // The shift turns scene units into pixels; any nonzero depth at that pixel counts
                // as a hit.
                return drawer.depthAt(point.x >> 2, point.y >> 2) != 0.0F;
            }
            // The first child that reports a hit ends the search.
            for (int i = 0; i < 64; i++) {
                for (SceneNode child = children[i]; child != null; child = child.nextSibling) {
                    if (child.hitTest(point, exact)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Any change of background colour marks the whole area for redraw.
     */
    void setBackground(int color)
    {
        if (backgroundColor == color) {
            return;
        } else {
            updateClipRegion();
            backgroundColor = color;
        }
    }

    void setSize(int newWidth, int newHeight, boolean allocatePixels)
    {
        // The surface is created only once; later calls change the size and the clip region but
        // keep the existing texture.
        width = newWidth;
        height = newHeight;
        updateClipRegion();
        if (surface == null) {
            if (allocatePixels) {
                surface = new MipmapTexture(new int[width * height], width, height);
            } else {
                // Without allocatePixels the texture gets a null pixel array.
                surface = new MipmapTexture(null, width, height);
            }
        }
    }

    void updateClipRegion()
    {
        // Any pending rectangles are discarded and replaced by one covering the whole area: 100x50
        // pixels gives 0,0 to 400,200.
        dirtyRegion = new RegionList(0, 0, width * 4, height * 4);
    }

    void resetState()
    {
        // Everything is recomputed and the whole area marked, then refresh(true) forces the
        // children through a full refresh as well.
        super.edges = null;
        updateTransform();
        updateClipRegion();
        for (int i = 0; i < 64; i++) {
            for (SceneNode child = children[i]; child != null; child = child.nextSibling) {
                child.resetState();
            }
        }
        refresh(true);
    }

    void flushDirty()
    {
        // Rectangles are merged before the emptiness test, so drawing works on the merged list.
        dirtyRegion.merge();
        if (!dirtyRegion.isEmpty()) {
            renderContext2.dirtyFlags |= 8;
            drawRegion(surface, true);
        }
    }

    void drawRegion(MipmapTexture texture, boolean dirtyOnly)
    {
        // With dirtyOnly false the whole texture is drawn once; with it true the dirty rectangles are
        // consumed one at a time from the head.
        while (dirtyRegion.elements.size() != 0 || !dirtyOnly) {
            if (!dirtyOnly) {
                visibleRect = new Bounds(0, 0, texture.width3, texture.height3);
            } else {
                // scene units are four times the pixel grid; pad by two pixels
                visibleRect = new Bounds((Bounds) dirtyRegion.elements.elementAt(0));
                // Example: a dirty x range of 40..81 becomes pixels 8..22 (10 - 2 and 20 + 2),
                // then 32..88 in scene units below.
                visibleRect.xMin = Math.max((visibleRect.xMin >> 2) - 2, 0);
                visibleRect.xMax = Math.min((visibleRect.xMax >> 2) + 2, texture.width3);
                visibleRect.yMin = Math.max((visibleRect.yMin >> 2) - 2, 0);
                visibleRect.yMax = Math.min((visibleRect.yMax >> 2) + 2, texture.height3);
                // A rectangle that clamps to nothing is skipped but still removed from the list
                // below.
                if (visibleRect.xMin >= visibleRect.xMax || visibleRect.yMin >= visibleRect.yMax) {
                    visibleRect.setEmpty();
                }
            }
            if (!visibleRect.isEmpty()) {
                scaledRect = new Bounds(visibleRect);
                scaledRect.xMin *= 4;
                scaledRect.xMax *= 4;
                scaledRect.yMin *= 4;
                scaledRect.yMax *= 4;

                prepareRange(visibleRect, scaledRect);
                stack = new SortedIndexPool[childCount + 1];
                if (layers == null) {
                    layers = new ColorTransform[256];
                }

                // Each call advances processRow four sub-rows, that is one pixel row.
                for (int y = scaledRect.yMin; y < scaledRect.yMax; y += 4) {
                    processRow(texture, y + 4, layers, 0);
                }
                renderContext2.repaint(visibleRect.xMin, visibleRect.yMin, visibleRect.xMax - visibleRect.xMin, visibleRect.yMax - visibleRect.yMin);

            }

            // The stamp is set even for empty rectangles.
            texture.cachedSize = blaze3d.frameCount;

            if (!dirtyOnly) {
                break;
            }
            dirtyRegion.elements.removeElementAt(0);
        }
    }

    void prepareRange(Bounds newVisible, Bounds newScaled)
    {
        visibleRect = newVisible;
        scaledRect = newScaled;
        // The +1 gives a slot to edges that start exactly at yMax, which addEdgeToRow still
        // accepts.
        rowCount = scaledRect.yMax - scaledRect.yMin + 1;
        rowEdges = new EdgeScanStepper[rowCount];

        if (edgePool == null) {
            poolCapacity = 250;
            edgePool = new EdgeScanStepper[poolCapacity];
        }

        poolUsed = 0;
        currentRow = scaledRect.yMin;

        // Painters left from the previous range are reset so no entries carry over.
        if (taskCount != 0) {
            for (int i = 0; i < taskCount; i++) {
                tasks[i].reset();
            }
            taskCount = 0;
        }

        for (int i = 0; i < 64; i++) {
            for (SceneNode child = children[i]; child != null; child = child.nextSibling) {
                // Only visible children overlapping the range register edges.
                if (child.bounds.intersects(newScaled) && child.visible) {
                    child.prepareRange(newVisible, newScaled);
                }
            }
        }

        if (super.parent != null) {
            // The group's edge pair goes into the parent's row table, not its own, so only the
            // parent's processRow reaches this group.
            super.parent.addEdgeToRow(edgeList);
        }

        // A nonzero background colour adds a priority-0 rectangle covering the whole range.
        if (backgroundColor != 0) {
            GradientSpanPainter painter = new GradientSpanPainter(backgroundColor);
            painter.priority = 0;
            addEdgeToRow(createEdgePair(scaledRect.xMin, scaledRect.yMin, scaledRect.xMax, scaledRect.yMax, painter));
        }
    }

    final void addEdgeToRow(EdgeScanStepper edge)
    {
        while (edge != null) {
            // Skips edges that start below the range or end at or above its top.
            if (edge.startY > scaledRect.yMax || edge.endY <= scaledRect.yMin) {
                edge = edge.nextEdge;
                continue;
            }

            // Example: yMin 32 puts an edge starting at 40 in row 8, and one starting at 20 in row
            // 0.
            int row = edge.startY - scaledRect.yMin;
            if (row < 0) {
                row = 0;
            }
            // The rows are chained through nextInRow, so the edge added last is visited first.
            edge.nextInRow = rowEdges[row];
            rowEdges[row] = edge;
            edge = edge.nextEdge;
        }
    }

    private void processRow(MipmapTexture texture, int row, ColorTransform[] colorStack, int colorDepth)
    {
        if (super.colorEffect != null) {
            // colorDepth is local to this call, so the effect stays on the stack only for this
            // group and its nested groups.
            colorStack[colorDepth++] = super.colorEffect;
        }

        // Handles every sub-row from currentRow up to, but not including, row; a nested group
        // catches up to the same row.
        while (currentRow < row) {
            // Each sub-row starts with only slot 0 of the mask stack in use.
            stackDepth = 1;
            // mode 0 falls through to the default case, so both painters get the entry; mode 1
            // feeds only the painter0 painter.
            for (EdgeScanStepper edge = rowEdges[currentRow - scaledRect.yMin]; edge != null; edge = edge.nextInRow) {
                edge.setupEdge(currentRow);
                switch (edge.mode) {
                    case 0:
                        taskCount = edge.painter1.addEntry(edge, tasks, taskCount);
                    default:
                        taskCount = edge.painter0.addEntry(edge, tasks, taskCount);
                        break;
                    case 2:
                        taskCount = edge.painter0.addEntry(edge, tasks, taskCount);
                        break;
                }
            }
            for (int index = 0; index < taskCount; index++) {
                GradientSpanPainter painter = tasks[index];
                painter.sortEntries();
                // The flag is true on the first sub-row of each pixel row.
                painter.drawEntries(scaledRect, (currentRow & 3) == 0);
            }
            for (int index = 0; index < taskCount; index++) {
                // Expired entries are dropped before compositing, on every sub-row.
                tasks[index].removeExpired(currentRow);
            }

            int lastPriority = 0;
            int kept = 0, index = 0;
            try {
                // every fourth sub-row completes one pixel row
                if ((currentRow & 3) == 3) {
                    int pixelRow = currentRow >> 2;
                    int rowOffset = pixelRow * texture.width3;

                    for (; index < taskCount; index++) {
                        GradientSpanPainter painter = tasks[index];
                        // layer is the key packed by buildEdges or createTask.
                        int layer = painter.priority >> 16;

                        // A masked layer is drawn only while the open mask's clipDepth is at least
                        // its key. Example: mask key 5 with clipDepth 8 opens; layer 7 is drawn
                        // under it; layer 9 has no slot, so it closes the mask.
                        if (getSlotValue(layer) != 0 && lastPriority - layer < 0) {
                            painter.links.clearAll();
                            if (!painter.isEmpty()) {
                                tasks[kept++] = tasks[index];
                            } else {
                                painter.reset();
                            }
                        } else {
                            if (lastPriority != 0 && lastPriority - layer < 0) {
                                stack[--stackDepth].clearAll();
                                lastPriority = 0;
                            }

                            // A masking layer is not drawn: its links are pushed as a mask for the
                            // layers that follow.
                            if (getTargetValue(layer) > 0) {
                                lastPriority = getTargetValue(layer);
                                stack[stackDepth++] = painter.links;

                                if (!painter.isEmpty()) {
                                    tasks[kept++] = tasks[index];
                                } else {
                                    painter.reset();
                                }
                            } else {
                                // The painter's own links go in slot 0, with the open masks above
                                // it.
                                stack[0] = painter.links;

                                if (painter.fillType == 0) {
                                    painter.blendSpanSolid(texture.pixels, rowOffset, pixelRow, colorStack, colorDepth, stack, stackDepth);
                                } else if (painter.fillType == -1) {
                                    // The nested group composites this pixel row with the current
                                    // colour stack, so enclosing effects apply to it.
                                    painter.group.processRow(texture, row, colorStack, colorDepth);
                                } else if (painter.fillType > 63) {
                                    painter.blendSpanBilinear(texture.pixels, rowOffset, pixelRow, colorStack, colorDepth, stack, stackDepth);
                                } else if (painter.fillType == 16) {
                                    painter.blendSpanTransformed(texture.pixels, rowOffset, pixelRow, colorStack, colorDepth, stack, stackDepth);
                                } else if (painter.fillType == 18) {
                                    painter.blendSpanRadial(texture.pixels, rowOffset, pixelRow, colorStack, colorDepth, stack, stackDepth);
                                } else if (painter.fillType == 30) {
                                    painter.blendSpanTexture(texture.pixels, rowOffset, pixelRow, stack, stackDepth);
                                }

                                painter.links.clearAll();

                                if (!painter.isEmpty()) {
                                    tasks[kept++] = tasks[index];
                                } else {
                                    painter.reset();
                                }
                            }
                        }
                    }

                    // Masks still open at the end of the pixel row are cleared; slot 0 is left as
                    // it is.
                    for (int stackIndex = 1; stackIndex < stackDepth; stackIndex++) {
                        stack[stackIndex].clearAll();
                    }
                    taskCount = kept;
                }
            } catch (Exception ex) {
                // A failure abandons the rest of this sub-row; the painters not reached yet, the
                // failing one first, stay after the kept ones. Rendering stops only if the surface
                // is gone.
                while (index < taskCount) {
                    tasks[kept++] = tasks[index++];
                }
                taskCount = kept;
                if (surface == null) {
                    return;
                }
            }

            currentRow++;
        }
    }

    void resetSlots()
    {
        // Only the counts are reset; the arrays keep their size and old contents.
        slotCount = 0;
        targetCount = 0;
    }

    final int getSlotValue(int key)
    {
        for (int i = 0; i < slotCount; i++) {
            if (slotKeys[i] == key) {
                return slotValues[i];
            }
        }
        // Unknown keys read as 0, meaning not masked.
        return 0;
    }

    final int getTargetValue(int key)
    {
        for (int i = 0; i < targetCount; i++) {
            if (targetKeys[i] == key) {
                return slotTargets[i];
            }
        }
        // An unknown key reads as -1, so removeChild's slot loop does not run for it.
        return -1;
    }

    final void putSlot(int key, int value)
    {
        int index;
        for (index = 0; index < slotCount && slotKeys[index] != key && index < slotCapacity; index++) {
            ;
        }

        // The key was not found, so it is appended, with the arrays doubled first if they are
        // full.
        if (index == slotCount) {
            if (index == slotCapacity) {
                growSlots();
            }
            slotKeys[slotCount] = key;
            slotValues[slotCount++] = value;
        } else {
            slotValues[index] = value;
        }
    }

    final void putTarget(int key, int value)
    {
        int index;
        for (index = 0; index < targetCount && targetKeys[index] != key && index < slotCapacity; index++) {
            ;
        }

        if (index == targetCount) {
            if (index == slotCapacity) {
                growSlots();
            }
            targetKeys[targetCount] = key;
            slotTargets[targetCount++] = value;
        } else {
            slotTargets[index] = value;
        }
    }

    private void growSlots()
    {
        // All four arrays grow together because both tables share slotCapacity: 4 becomes 8, and
        // existing entries keep their indexes.
        slotCapacity *= 2;
        int[] newValues = new int[slotCapacity];
        int[] newTargets = new int[slotCapacity];
        int[] newSlotKeys = new int[slotCapacity];
        int[] newTargetKeys = new int[slotCapacity];
        for (int i = 0; i < slotCount; i++) {
            newValues[i] = slotValues[i];
            newSlotKeys[i] = slotKeys[i];
        }
        for (int i = 0; i < targetCount; i++) {
            newTargets[i] = slotTargets[i];
            newTargetKeys[i] = targetKeys[i];
        }
        slotValues = newValues;
        slotTargets = newTargets;
        slotKeys = newSlotKeys;
        targetKeys = newTargetKeys;
    }
}
