import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * The player: it loads a movie, ticks its timeline at the movie's frame rate, draws the stage into
 * the root clip's surface and shows it. It is an AWT component, so it takes the pointer and the
 * keys of its window; it works headless as well, where tests drive tick() and the input methods.
 */
public class blaze3d extends java.awt.Canvas implements Runnable {
    /** The frame counter that dirty, texture and script stamps read. */
    static int frameCount;
    /** Script names to Java names; the map is empty, so names pass unchanged. */
    static NameMapper ClassNameResolver = new NameMapper();
    private static int[] scratch = new int[0];

    AffineTransform viewTransform = new AffineTransform();
    FontTable fontTable;
    int dirtyFlags;
    long startTime = System.currentTimeMillis();
    int background = 0xFFFFFFFF;

    ScriptObject[] objectPool = new ScriptObject[256];
    int objectDepth;
    ArrayValue[] arrayPool = new ArrayValue[256];
    ScriptObject globalObject;

    ResourceCache movie;
    Reader reader;
    Canvas root;
    int width;
    int height;
    Vector tasks = new Vector();
    /** The button the pointer is over, and the one it was pressed on while held. */
    Canvas overButton;
    Canvas pressedButton;
    private Image image;
    private MemoryImageSource imageSource;

    blaze3d() {
        new KeyState();
        // The end of every scope chain: names found nowhere else are looked up as engine classes.
        globalObject = new ScriptObject() {
            boolean hasProperty(StringValue name, boolean caseInsensitive) {
                return super.hasProperty(name, caseInsensitive) || importJavaClass(name.value) != NIL;
            }
        };
        globalObject.kind = 7;
    }

    static int[] GetScratch(int size, boolean clear) {
        if (scratch.length < size) {
            scratch = new int[size];
        } else if (clear) {
            java.util.Arrays.fill(scratch, 0, size, 0);
        }
        return scratch;
    }

    /** Reads the movie's header and its first frame; the rest of its tags are read on a thread. */
    void load(byte[] file, java.net.URL base) throws IOException {
        ResourceLoader.baseUrl = base;
        movie = new ResourceCache(this, "_level0");
        reader = movie.loader;
        reader.readHeader(file);
        globalObject.context = movie;
        // The classes of the objects that literals and the engine make publish their methods, and
        // plain objects get their constructor.
        globalObject.importJavaClass("ScriptObject");
        globalObject.importJavaClass("ArrayValue");
        globalObject.importJavaClass("StringValue");
        globalObject.importJavaClass("PropertyBinding");
        globalObject.importJavaClass("XmlNode");
        Bounds stage = movie.zone;
        width = Math.max(1, (stage.xMax - stage.xMin) / 20);
        height = Math.max(1, (stage.yMax - stage.yMin) / 20);
        viewTransform = AffineTransform.fitRect(stage, new Bounds(0, 0, width * 4, height * 4), 0);
        root = new Canvas(this, movie, null, "_level0", null, 0, null, 0);
        movie.owner = root;
        root.nodes.setSize(width, height, true);
        Thread loader = new Thread(() -> {
            try {
                reader.load(movie, new Sprite[65536]);
            } catch (RuntimeException e) {
                // A broken tag ends the reading: what was read plays, and no frame waits for more.
                System.err.println("Cannot read the rest of the movie: " + e);
                movie.syncProgress();
            }
        });
        loader.setDaemon(true);
        loader.start();
        movie.waitForFrame(0);
        root.nodes.setBackground(background);
        root.enterFrame(0);
        redraw();
    }

    void schedule(DelayedTask task) {
        tasks.addElement(task);
    }

    /** One frame: the timeline moves on, the scheduled tasks run and the changed parts are drawn. */
    synchronized void tick() {
        frameCount++;
        root.advance();
        long now = System.currentTimeMillis();
        for (int i = 0; i < tasks.size(); i++) {
            DelayedTask task = (DelayedTask) tasks.elementAt(i);
            if (task.tick(now) && task.interval == 0) {
                tasks.removeElementAt(i--);
            }
        }
        redraw();
    }

    void redraw() {
        for (int i = 0; i < 64; i++) {
            for (SceneNode child = root.nodes.children[i]; child != null; child = child.nextSibling) {
                child.refresh(false);
            }
        }
        root.nodes.flushDirty();
    }

    public void run() {
        int rate = Math.max(reader.frameRate, 256);
        long next = System.currentTimeMillis() + 256000L / rate;
        while (true) {
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            next = System.currentTimeMillis() + 256000L / rate;
            tick();
        }
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        MipmapTexture surface = root == null ? null : root.nodes.surface;
        if (surface == null) {
            return;
        }
        if (image == null) {
            // The top byte of a stage pixel is not its opacity: 3D texels keep their 7-bit alpha.
            imageSource = new MemoryImageSource(width, height, new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), surface.pixels, 0, width);
            imageSource.setAnimated(true);
            image = createImage(imageSource);
        } else {
            imageSource.newPixels();
        }
        g.drawImage(image, 0, 0, this);
    }

    public java.awt.Dimension getPreferredSize() {
        return new java.awt.Dimension(width, height);
    }

    public boolean keyDown(Event e, int key) {
        KeyState.press(key);
        return true;
    }

    public boolean keyUp(Event e, int key) {
        KeyState.release(key);
        return true;
    }

    /** The pointer moves with no button held: the button under it rolls over, the one it left rolls out. */
    public synchronized boolean mouseMove(Event e, int x, int y) {
        Canvas button = buttonAt(root.nodes, new Point(x * 4 + 2, y * 4 + 2));
        if (button != overButton) {
            if (overButton != null) {
                ((ButtonTag) overButton.definition).dispatch(overButton, 0, 14);
            }
            if (button != null) {
                ((ButtonTag) button.definition).dispatch(button, 1, 13);
            }
            overButton = button;
            redraw();
        }
        return true;
    }

    public synchronized boolean mouseDown(Event e, int x, int y) {
        mouseMove(e, x, y);
        pressedButton = overButton;
        if (pressedButton != null) {
            ((ButtonTag) pressedButton.definition).dispatch(pressedButton, 2, 10);
            redraw();
        }
        return true;
    }

    /** Held down, the pointer leaves the pressed button (dragOut, _up) or comes back onto it (dragOver, _down). */
    public synchronized boolean mouseDrag(Event e, int x, int y) {
        if (pressedButton == null) {
            return true;
        }
        Canvas button = buttonAt(root.nodes, new Point(x * 4 + 2, y * 4 + 2)) == pressedButton ? pressedButton : null;
        if (button != overButton) {
            overButton = button;
            ((ButtonTag) pressedButton.definition).dispatch(pressedButton, button != null ? 2 : 0, button != null ? 15 : 16);
            redraw();
        }
        return true;
    }

    public synchronized boolean mouseUp(Event e, int x, int y) {
        if (pressedButton != null) {
            Canvas button = pressedButton;
            pressedButton = null;
            ((ButtonTag) button.definition).dispatch(button, button == overButton ? 1 : 0, button == overButton ? 11 : 12);
            redraw();
        }
        return mouseMove(e, x, y);
    }

    /** The topmost button whose hit area holds the scene point, looked for inside clips as well. */
    Canvas buttonAt(SceneGroup group, Point p) {
        Canvas found = null;
        int top = -1;
        for (int i = 0; i < 64; i++) {
            for (SceneNode child = group.children[i]; child != null; child = child.nextSibling) {
                Canvas clip = child instanceof SceneGroup ? ((SceneGroup) child).drawer : null;
                if (clip == null || !child.visible || (child.key & 0xffff) < top) {
                    continue;
                }
                Canvas button = clip;
                if (clip.hitArea == null) {
                    button = buttonAt(clip.nodes, p);
                } else if (!hitArea(clip, p)) {
                    button = null;
                }
                if (button != null) {
                    found = button;
                    top = child.key & 0xffff;
                }
            }
        }
        return found;
    }

    /** The hit area is not drawn, so it takes the button's current place here before the test. */
    boolean hitArea(Canvas button, Point p) {
        button.hitArea.nodes.refresh(true);
        return button.hitArea.nodes.hitTest(p, true);
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: blaze3d <movie file>");
            System.exit(1);
        }
        blaze3d engine = new blaze3d();
        try {
            File file = new File(args[0]);
            engine.load(Files.readAllBytes(file.toPath()), file.getAbsoluteFile().toURI().toURL());
        } catch (Exception e) {
            System.err.println("Cannot play " + args[0] + ": " + e);
            System.exit(1);
        }
        Frame window = new Frame(args[0]);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        window.add(engine);
        window.pack();
        window.setVisible(true);
        engine.requestFocus();
        new Thread(engine).start();
    }
}
