/*
 * Scene node that takes a per-frame transform, colour effect and clip depth from its Sprite. It
 * composes the transform with its parent and with the render context's viewTransform, and caches
 * the resulting bounds and an edge list built by its ShapeRenderer. refresh queues its old and new
 * bounds in the parent's dirty region and invalidates the parent's edge list; prepareRange then
 * hands its edges to the parent's row table. The property accessors convert units: translation in
 * twentieths, scale in percent, opacity in 256ths. Setting them raises transformDirty, which stops
 * sprite data from overwriting the change.
 */
import java.awt.Point;
import java.util.Vector;

public class SceneNode
{
    /**
     * The low 6 bits choose the parent's bucket, and the low 16 bits are the layer used for
     * masking.
     */
    int key;
    SceneGroup parent;
    SceneNode nextSibling;
    SceneNode prevSibling;
    /**
     * transform is local, combinedTransform includes the ancestors, and finalTransform also
     * includes the render context's viewTransform.
     */
    AffineTransform transform;
    public AffineTransform combinedTransform;
    AffineTransform finalTransform;
    /**
     * Computed from finalTransform and compared against scene-unit rectangles by the parent.
     */
    Bounds bounds;
    ColorTransform colorEffect;
    /**
     * -1 means the node masks nothing; otherwise it is the highest key it masks.
     */
    int clipDepth;
    public boolean visible = true;
    Sprite sprite;
    /**
     * The last entry found for channel 0 (transform) and channel 1 (colour), handed back to
     * findEntry.
     */
    Reference[] currentEntries;
    protected boolean dirtyFlag;
    int dirtyTime;
    /**
     * Once a setter changes the node, updateFromSource no longer applies sprite data.
     */
    boolean transformDirty = false;
    ShapeRenderer layout;
    EdgeScanStepper edges;
    blaze3d renderContext;
    Vector retainedTextures = null;

    SceneNode()
    {
        transform = new AffineTransform();
        combinedTransform = new AffineTransform();
    }

    SceneNode(blaze3d renderContext, SceneGroup parent, ShapeRenderer layout, int key, Sprite sprite, int frame)
    {
        transform = new AffineTransform();
        combinedTransform = new AffineTransform();
        this.renderContext = renderContext;
        this.parent = parent;
        this.layout = layout;
        this.key = key;
        currentEntries = new Reference[3];
        this.sprite = sprite;
        // sprite must be set before this call, since it returns at once when sprite is null.
        updateFromSource(-1, frame);
        if (sprite != null) {
            // clipDepth comes from the sprite for this frame; strictMode forces -1, so the node
            // never masks.
            this.clipDepth = sprite.getClipDepth(frame);
            if (Renderer.strictMode) {
                this.clipDepth = -1;
            }
        } else {
            this.clipDepth = -1;
        }
        // updateTransform must come before updateHitBounds, which reads finalTransform.
        updateTransform();
        updateHitBounds();
        markDirty();
    }

    void dispose()
    {
        edges = null;
        layout = null;
        colorEffect = null;
    }

    void updateFromSource(int previousFrame, int frame)
    {
        if (sprite == null || transformDirty) {
            return;
        }
        Reference transformEntry;
        // A non-null entry means the channel changed between the two frames; the node stores its
        // own copy of the target transform.
        if ((transformEntry = sprite.findEntry(0, currentEntries[0], previousFrame, frame)) != null) {
            currentEntries[0] = transformEntry;
            transform = new AffineTransform(transformEntry.target);
            markDirty();
        }
        Reference colorEntry;
        if ((colorEntry = sprite.findEntry(1, currentEntries[1], previousFrame, frame)) != null) {
            currentEntries[1] = colorEntry;
            if (colorEffect == null) {
                colorEffect = new ColorTransform();
            }
            // Copied into an existing effect when there is one, so an opacity change made earlier
            // is overwritten here.
            colorEffect.copyFrom(colorEntry.altTarget);
            markDirty();
        }
    }

    void updateRegion(RegionList region)
    {
        region.add(bounds);
        releaseTextures();
    }

    void refresh(boolean force)
    {
        if (force || dirtyFlag) {
            // Old bounds are queued before the update and the new ones after it, so both the
            // vacated area and the new area redraw.
            parent.dirtyRegion.add(bounds);
            updateTransform();
            updateHitBounds();
            parent.dirtyRegion.add(bounds);
            parent.edgeList = null;
            edges = null;
            // edges was just cleared, so this always reaches layout.begin.
            buildEdges();
            dirtyFlag = false;
        }
    }

    void buildEdges()
    {
        if (edges != null) {
            return;
        }
        // Returns immediately when edges is already built.
        layout.begin(this);
    }

    EdgeScanStepper createEdgePair(int x1, int y1, int x2, int y2, GradientSpanPainter painter)
    {
        // Builds two vertical edges at x1 and x2 from y1 to y2, both filled by painter; mode 1
        // routes them to painter0 only.
        EdgeScanStepper first = new EdgeScanStepper();
        EdgeScanStepper second = new EdgeScanStepper();
        first.nextEdge = second;

        Point topPoint = new Point(x1, y1);
        Point bottomPoint = new Point(x1, y2);
        first.setPoints(topPoint, bottomPoint);
        // The x is moved to x2 for the second edge's endpoints after the first edge has been set.
        bottomPoint.x = x2;
        topPoint.x = x2;
        second.setPoints(topPoint, bottomPoint);
        second.mode = 1;
        first.mode = 1;
        second.painter0 = painter;
        first.painter0 = painter;

        return first;
    }

    Bounds getLocalBounds()
    {
        return layout.shapeBounds;
    }

    Bounds getBoundsCopy()
    {
        // The bounds are recomputed first, and a copy is returned so the caller cannot change the
        // cache.
        updateHitBounds();
        return new Bounds(bounds);
    }

    final void updateTransform()
    {
        // A node without a parent normally uses its own transform as combinedTransform.
        if (parent == null) {
            combinedTransform = transform;
            if (Renderer.strictMode) {
                combinedTransform = AffineTransform.multiply(transform, parent.combinedTransform);
            }
        } else {
            combinedTransform = AffineTransform.multiply(transform, parent.combinedTransform);
        }
        finalTransform = AffineTransform.multiply(combinedTransform, renderContext.viewTransform);
    }

    Bounds updateHitBounds()
    {
        // Needs finalTransform set by updateTransform first.
        bounds = finalTransform.transformRect(layout.shapeBounds);
        return bounds;
    }

    final void markDirty()
    {
        dirtyFlag = true;
        dirtyTime = blaze3d.frameCount;
    }

    int getDirtyTime()
    {
        return dirtyTime;
    }

    void resetState()
    {
        edges = null;
        updateTransform();
        updateHitBounds();
    }

    void prepareRange(Bounds visibleBounds, Bounds scaledBounds)
    {
        parent.addEdgeToRow(edges);
    }

    final float getTranslateX()
    {
        // Stored in twentieths: a stored 50 reads as 2.5.
        return transform.translateX / 20.0F;
    }

    final void setTranslateX(float newX)
    {
        // The (int) cast truncates, so 0.04 stores 0; an unchanged value returns without marking
        // the node dirty.
        if (transform.translateX == (int) (newX * 20F)) {
            return;
        } else {
            transform.translateX = (int) (newX * 20F);
            markDirty();
            transformDirty = true;
            return;
        }
    }

    final float getTranslateY()
    {
        return transform.translateY / 20F;
    }

    final void setTranslateY(double newY)
    {
        if (transform.translateY == (int) (newY * 20D)) {
            return;
        } else {
            transform.translateY = (int) (newY * 20D);
            markDirty();
            transformDirty = true;
            return;
        }
    }

    final float getScaleX()
    {
        // Reported as a percentage: a stored 1.5 reads as 150.
        return transform.scaleX * 100F;
    }

    final void setScaleX(float newScaleX)
    {
        // There is no equality check here, so every call marks the node dirty.
        transform.setScaleX(newScaleX / 100F);
        markDirty();
        transformDirty = true;
    }

    final float getScaleY()
    {
        return transform.scaleY * 100F;
    }

    final void setScaleY(float newScaleY)
    {
        transform.setScaleY(newScaleY / 100F);
        markDirty();
        transformDirty = true;
    }

    final float getRotation()
    {
        return transform.rotation;
    }

    final void setRotation(float degrees)
    {
        transform.setRotation(degrees);
        markDirty();
        transformDirty = true;
    }

    float getWidth()
    {
        Bounds local = getLocalBounds();
        // In twentieths: a local range of 0..200 gives 10.
        return (local.xMax - local.xMin) / 20F;
    }

    final void setWidth(float value)
    {
    }

    float getHeight()
    {
        Bounds local = getLocalBounds();
        return (local.yMax - local.yMin) / 20F;
    }

    final int getOpacity()
    {
        // Without an effect the node reads fully opaque; otherwise integer division applies, so
        // alphaScale 128 gives 50 and 255 gives 99.
        return colorEffect == null ? 100 : (colorEffect.alphaScale * 100) / 256;
    }

    final void setOpacity(float percent)
    {
        if (colorEffect == null) {
            colorEffect = new ColorTransform();
        }
        // 50 percent stores 128 and 100 stores 256; mode 3 is set after the value.
        colorEffect.alphaScale = (int) ((percent * 256F) / 100F);
        markDirty();
        transformDirty = true;
        colorEffect.mode = 3;
    }

    final void setVisible(boolean show)
    {
        visible = show;
        markDirty();
        // Textures are released only when the node is hidden, not when it is shown.
        if (!visible) {
            releaseTextures();
        }
    }

    private void releaseTextures()
    {
        // Outside strictMode, each retained texture is released in order, and the
        // vector is then emptied.
        boolean strict = Renderer.strictMode;
        if (this.retainedTextures != null) {
            int index = 0;
            int checkBound;
            if (strict) {
                checkBound = 0;
            } else {
                checkBound = 1;
            }
            // The loop alternates between a bound check (checkBound 1) and releasing the element
            // at index (checkBound 0).
            while (true) {
                Object current;
                if (checkBound != 0) {
                    if (index < this.retainedTextures.size()) {
                        checkBound = 0;
                        continue;
                    }
                    current = this.retainedTextures;
                    if (!strict) {
                        ((Vector) current).removeAllElements();
                        return;
                    }
                } else {
                    current = this.retainedTextures.elementAt(index);
                }
                ((MipmapTexture) current).release();
                index++;
                checkBound = 1;
            }
        }
    }

    /**
     * With exact false only the bounds are tested; otherwise each edge crossing the point's row
     * toggles or adds to its painter's windingCount.
     */
    boolean hitTest(Point point, boolean exact)
    {
        boolean strict = Renderer.strictMode;
        boolean hit = false;
        if (bounds != null && bounds.contains(point)) {
            if (!exact) {
                return true;
            }
            // The edges are built on demand when an exact test needs them.
            if (this.edges == null) {
                buildEdges();
            }

            int crossed = 0;
            EdgeScanStepper edge = this.edges;
            int checkNext;
            if (strict) {
                checkNext = 0;
            } else {
                checkNext = 1;
            }
            // checkNext 1 means test for the end of the list; 0 means process the current edge.
            while (true) {
                int top;
                if (checkNext != 0) {
                    if (edge != null) {
                        checkNext = 0;
                        continue;
                    }
                    top = crossed;
                    if (!strict) {
                        // Painter counters are examined only if some edge was crossed. Any nonzero
                        // count means a hit, and all counts are reset to 0 for the next test; for
                        // example, a mode 1 painter crossed by two edges toggles back to 0, so
                        // there is no hit.
                        if (top != 0) {
                            // clear the per-painter counters, noting whether any was set
                            EdgeScanStepper resetEdge = this.edges;
                            int checkReset;
                            if (strict) {
                                checkReset = 0;
                            } else {
                                checkReset = 1;
                            }
                            while (true) {
                                if (checkReset != 0) {
                                    if (resetEdge == null) {
                                        return hit;
                                    }
                                    checkReset = 0;
                                } else {
                                    if (resetEdge.painter0 != null) {
                                        if (resetEdge.painter0.windingCount != 0) {
                                            hit = true;
                                        }
                                        resetEdge.painter0.windingCount = 0;
                                    }
                                    if (resetEdge.painter1 != null) {
                                        if (resetEdge.painter1.windingCount != 0) {
                                            hit = true;
                                        }
                                        resetEdge.painter1.windingCount = 0;
                                    }
                                    resetEdge = resetEdge.nextEdge;
                                    checkReset = 1;
                                }
                            }
                        }
                        return hit;
                    }
                } else {
                    top = edge.startY;
                }
                counted: {
                    // An edge counts only when the point's y lies in startY <= y < endY and
                    // hitCount reports a crossing.
                    if (top <= point.y && point.y < edge.endY && edge.hitCount(point, 0) > 0) {
                        crossed = 1;
                        winding: {
                            // mode 0 toggles both painters, 1 toggles painter0, 2 adds the
                            // edge's winding to painter0, and other values are ignored.
                            switch (edge.mode) {
                                case 0:
                                    edge.painter0.windingCount ^= 1;
                                    edge.painter1.windingCount ^= 1;
                                    if (strict) {
                                        break;
                                    }
                                    break counted;
                                case 1:
                                    break;
                                case 2:
                                    break winding;
                                default:
                                    break counted;
                            }
                            edge.painter0.windingCount ^= 1;
                            if (!strict) {
                                break counted;
                            }
                        }
                        edge.painter0.windingCount += edge.direction;
                    }
                }
                edge = edge.nextEdge;
                checkNext = 1;
            }
        }
        return hit;
    }
}
