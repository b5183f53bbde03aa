/*
 * Runs one clip's timeline and exposes it to scripts. advance ticks child clips first, then steps
 * or wraps this clip's frame; enterFrame walks the definition's sprite list, removes instances
 * whose frame range has ended, places new ones through their dictionary entries and updates live
 * ones, then runs the frame's scripts. Instances are found through their depth bucket in nodes,
 * and named ones are also stored by name so scripts can reach them. Underscore names map to the
 * group's transform or the timeline state through lookupNative and validateWrite.
 */
import java.awt.Desktop;
import java.net.URI;

/**
 * The script object of a clip instance: its display list (nodes), its place on its timeline and
 * the clip control and properties that scripts reach by name. A clip that hosts a 3D scene keeps
 * its root node in renderer (also its source); a Canvas made for a texture layer only holds the
 * texture (mipmap) found by name.
 */
class Canvas extends ScriptObject {
    /** Prototype of every clip, holding the published clip methods. */
    static Canvas shared;

    blaze3d owner;
    Renderer definition;
    SceneGroup nodes;
    Canvas parentClip;
    String name;
    /**
     * Zero-based frame; -1 means not entered yet or invalidated, which stops advance from stepping
     * and lets gotoFrame enter any valid frame, since none equals -1.
     */
    int frame = -1;
    boolean playing = true;
    /**
     * Tail of the doubly linked list of text bindings placed on this clip; placeEditText appends
     * after it.
     */
    PropertyBinding lastBinding;
    /** The hit area of a button instance, else null. */
    Canvas hitArea;

    SceneNode2 renderer;
    SceneNode2 source;
    MipmapTexture mipmap;
    Bounds bounds;
    /**
     * When set, getSize looks up a texture under this clip's name while none is cached.
     */
    boolean generated;

    Canvas() {
    }

    Canvas(blaze3d owner, Renderer definition, Canvas parentClip, String name, SceneGroup parentGroup, int key, Sprite sprite, int frame) {
        this.owner = owner;
        this.definition = definition;
        this.parentClip = parentClip;
        this.name = name;
        this.context = definition.dictionary;
        // A timeline ends the scope chain for writes: its variables live on it.
        this.kind = 7;
        // The root clip's scope falls back to the movie's global object; nested clips chain to
        // their parent clip.
        this.parentScope = parentClip != null ? parentClip : owner.globalObject;
        nodes = new SceneGroup(owner, parentGroup, this, key, sprite, frame);
    }

    ScriptObject getClassPrototype() {
        if (shared == null) {
            shared = new Canvas();
            shared.bindJavaMethods("MovieClip", null);
        }
        return shared;
    }

    ScriptObject getRoot() {
        return this;
    }

    /** Moves the timeline to frame f: places, updates and removes instances, then runs the frame's scripts. */
    void enterFrame(int f) {
        definition.waitForFrame(f);
        int previous = frame;
        frame = f;
        for (Sprite s = definition.headNode; s != null; s = s.next) {
            SceneNode node = findNode(s);
            // Both ends are inclusive: a sprite with frames 2 to 4 is live for f = 2, 3 and 4.
            boolean live = s.firstFrame <= f && f <= s.lastFrame;
            if (node != null && !live) {
                remove(node);
                node = null;
            }
            if (!live) {
                continue;
            }
            if (node == null) {
                // Without a dictionary entry nothing is placed and findNode keeps missing, so the
                // next entered frame tries again.
                Node def = context.getEntry(s.characterId);
                if (def != null) {
                    def.placeOn(this, s, f);
                }
            } else {
                node.updateFromSource(previous, f);
            }
        }
        runScripts(f);
    }

    void runScripts(int f) {
        for (JavaBridgeFunction chain = definition.frameScripts[f]; chain != null; chain = chain.next) {
            chain.callMethod(this, null);
        }
        if (definition.initScripts[f] != null) {
            definition.flushChain(this, f);
        }
    }

    /** One tick of this clip and the clips inside it. */
    void advance() {
        // Children tick before this clip changes frame, so a child removed by this tick's
        // enterFrame still advanced once.
        for (int i = 0; i < 64; i++) {
            for (SceneNode child = nodes.children[i]; child != null; child = child.nextSibling) {
                if (child instanceof SceneGroup && ((SceneGroup) child).drawer != null) {
                    ((SceneGroup) child).drawer.advance();
                }
            }
        }
        if (playing && frame >= 0) {
            // Wraps to frame 0 after the last; a one-frame clip stays put and does not rerun its
            // scripts. With 3 frames, frame 2 steps to 0.
            if (frame + 1 < definition.bucketCount) {
                enterFrame(frame + 1);
            } else if (definition.bucketCount > 1) {
                enterFrame(0);
            }
        }
    }

    SceneNode findNode(Sprite s) {
        // Every kind of instance is keyed so that its bucket is its depth's.
        for (SceneNode child = nodes.children[s.sortKey & 0x3f]; child != null; child = child.nextSibling) {
            if (child.sprite == s) {
                return child;
            }
        }
        return null;
    }

    void remove(SceneNode node) {
        if (node instanceof SceneGroup && ((SceneGroup) node).drawer != null) {
            Canvas clip = ((SceneGroup) node).drawer;
            // The name is dropped only while it still points to this clip, so a newer instance
            // registered under it stays reachable.
            if (clip.name != null && findByName(clip.name) == clip) {
                deleteName(clip.name);
            }
        }
        nodes.removeChild(node, nodes.dirtyRegion);
    }

    /** A nested clip placed from the timeline gets its own Canvas and SceneGroup. */
    Canvas placeClip(Renderer def, Sprite sprite, int f) {
        Canvas clip = new Canvas(owner, def, this, sprite.label, nodes, sprite.sortKey, sprite, f);
        // Joined to this group before its first enterFrame, which then places the new clip's own
        // children.
        nodes.addChild(clip.nodes);
        if (sprite.label != null && !sprite.label.equals("")) {
            putByName(sprite.label, clip);
        }
        clip.enterFrame(0);
        return clip;
    }

    void placeEditText(EditTextTag tag, String label, int depth, Sprite sprite, int f) {
        PropertyBinding binding = new PropertyBinding(owner, tag, this, label, depth, sprite, f);
        binding.context = context;
        binding.previous = lastBinding;
        if (lastBinding != null) {
            lastBinding.next = binding;
        }
        lastBinding = binding;
        nodes.addChild(binding.label);
        if (label != null && !label.equals("")) {
            putByName(label, binding);
        }
    }

    void invalidate() {
        frame = -1;
    }

    int getSize() {
        // The lookup repeats on each call until a texture is found; once cached, it is used
        // without a lookup.
        if (generated && mipmap == null && context != null) {
            Node n = context.getByName(name);
            if (n instanceof MipmapTexture) {
                mipmap = (MipmapTexture) n;
            }
        }
        return mipmap == null ? 0 : mipmap.getCachedSize();
    }

    /**
     * The root of the clip's 3D scene, made when a script first asks for it. From then on the clip
     * shows the scene in place of its children: the root is also the camera, and its Rasterizer
     * draws into a texture the size of the stage that the clip's group composites.
     */
    SceneNode2 scene() {
        if (renderer == null) {
            renderer = new SceneNode2();
            renderer.canvas = this;
            // One int per stage pixel, owner.width x owner.height; the ratio passed below is
            // height over width.
            renderer.texture = new MipmapTexture(new int[owner.width * owner.height], owner.width, owner.height);
            renderer.renderState = new Rasterizer(owner);
            renderer.renderState.configure(renderer.texture, (float) owner.height / owner.width);
            source = renderer;
        }
        return renderer;
    }

    float depthAt(int x, int y) {
        return renderer.renderState.depthAt(x, y);
    }

    ScriptObject lookupNative(String name) {
        // Cheap reject: names not starting with an underscore, other than exact "this", fall
        // through to ordinary lookup, as does the shared prototype, whose nodes is null.
        if (nodes == null || !name.startsWith("_") && !name.equals("this")) {
            return null;
        }
        // Underscore names match in any case, so "_X" reads like "_x"; "this" only gets here in
        // lower case.
        String p = name.toLowerCase();
        if (p.equals("this")) {
            return this;
        }
        if (p.equals("_root")) {
            return owner.root;
        }
        if (p.equals("_parent")) {
            return parentClip;
        }
        if (p.equals("_global")) {
            return owner.globalObject;
        }
        if (p.equals("_x")) {
            return new NumberValue(nodes.getTranslateX());
        }
        if (p.equals("_y")) {
            return new NumberValue(nodes.getTranslateY());
        }
        if (p.equals("_xscale")) {
            return new NumberValue(nodes.getScaleX());
        }
        if (p.equals("_yscale")) {
            return new NumberValue(nodes.getScaleY());
        }
        if (p.equals("_rotation")) {
            return new NumberValue(nodes.getRotation());
        }
        if (p.equals("_alpha")) {
            return new NumberValue(nodes.getOpacity());
        }
        if (p.equals("_visible")) {
            return new BooleanValue(nodes.visible);
        }
        if (p.equals("_width")) {
            return new NumberValue(nodes.getWidth());
        }
        if (p.equals("_height")) {
            return new NumberValue(nodes.getHeight());
        }
        if (p.equals("_currentframe")) {
            // Reported one-based: internal frame 2 reads as 3.
            return new NumberValue(frame + 1);
        }
        if (p.equals("_totalframes")) {
            return new NumberValue(definition.bucketCount);
        }
        if (p.equals("_framesloaded")) {
            // A negative progress counts as fully loaded; otherwise it is capped, so progress 5 of
            // 3 frames reads 3.
            return new NumberValue(definition.progress < 0 ? definition.bucketCount : Math.min(definition.progress, definition.bucketCount));
        }
        if (p.equals("_name")) {
            return new StringValue(this.name == null ? "" : this.name);
        }
        if (p.equals("_target")) {
            return new StringValue(toString());
        }
        if (p.equals("_scene")) {
            return scene();
        }
        return null;
    }

    /**
     * False means the write was applied to the clip and must not also be stored as a property;
     * true lets the ordinary write proceed, as for names without an underscore or not handled
     * here.
     */
    boolean validateWrite(String name, ScriptObject val) {
        if (nodes == null || !name.startsWith("_")) {
            return true;
        }
        String p = name.toLowerCase();
        // Converted up front for every handled name; _visible and _name use their own conversions
        // instead.
        float v = val.toFloat();
        if (p.equals("_x")) {
            nodes.setTranslateX(v);
        } else if (p.equals("_y")) {
            nodes.setTranslateY(v);
        } else if (p.equals("_xscale")) {
            nodes.setScaleX(v);
        } else if (p.equals("_yscale")) {
            nodes.setScaleY(v);
        } else if (p.equals("_rotation")) {
            nodes.setRotation(v);
        } else if (p.equals("_alpha")) {
            nodes.setOpacity(v);
        } else if (p.equals("_visible")) {
            nodes.setVisible(val.isTruthy());
        } else if (p.equals("_name")) {
            this.name = val.toString();
        } else {
            return true;
        }
        return false;
    }

    public String toString() {
        if (parentClip == null) {
            // The root clip is always "_level0", whatever its name; each nested level appends
            // ".name".
            return "_level0";
        }
        return parentClip.toString() + "." + name;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void nextFrame() {
        // Stops playback; at the last frame nothing happens, since unlike advance it does not
        // wrap.
        playing = false;
        if (frame + 1 < definition.bucketCount) {
            enterFrame(frame + 1);
        }
    }

    public void prevFrame() {
        playing = false;
        if (frame > 0) {
            enterFrame(frame - 1);
        }
    }

    public void gotoAndPlay(ScriptObject target) {
        playing = true;
        gotoFrame(target);
    }

    public void gotoAndStop(ScriptObject target) {
        playing = false;
        gotoFrame(target);
    }

    void gotoFrame(ScriptObject target) {
        // A string (kind 4) is a frame label; a number is one-based, so 1 means frame 0. Results
        // out of range or equal to the current frame are ignored, so that frame's scripts do not
        // rerun.
        int f = target.kind == 4 ? definition.lookupIndex(target.toString()) : (int) target.toFloat() - 1;
        if (f >= 0 && f < definition.bucketCount && f != frame) {
            enterFrame(f);
        }
    }

    public void stopAllSounds() {
    }

    public void getURL(String url, String target) {
        try {
            // Any failure, including a platform without a desktop browser, is reported on standard
            // error and otherwise ignored.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Throwable e) {
            System.err.println("No browser to open " + url);
        }
    }
}
