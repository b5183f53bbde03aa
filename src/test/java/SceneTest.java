import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** J11: a movie's cube model, shown by a frame script's 3D scene in a clip on the stage. */
public class SceneTest {
    /**
     * The cube (corners at -1 and 1) in the decoder's order: the corners of the first triangle,
     * then those of the new-vertex entries as differences to the decoder's parallelogram guess.
     */
    static final int[] CORNERS = {-1, -1, -1, -1, 1, -1, -1, 1, 1, 2, 2, 2, 2, -2, 0, 0, 0, 0, 0, 0, 0, 0, -2, -2};
    /** The entries after the first triangle: -1 a new vertex, else the existing vertex it joins. */
    static final int[] ENTRIES = {-1, -1, -1, -1, 4, -1, 7, 6, 7, 7, 6};
    /** The side of each triangle: -x, +x, -y, +y, -z, +z. */
    static final int[] SIDES = {0, 4, 3, 0, 4, 3, 5, 5, 2, 1, 1, 2};
    static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF};
    static final int FRONT = COLOURS[4];

    /**
     * The model tag: the mesh (2-bit entry types, 3-bit vertex numbers, 4-bit coordinates, no
     * merged vertices), every triangle in set 0, the triangle set "faces" and the UV set "uv" that
     * puts each side in the middle of its stripe.
     */
    static MovieWriter cube(int id) {
        MovieWriter mesh = new MovieWriter().u8(2).u8(3).u8(4).u8(1).bits(31, 12).bits(31, 8).bits(31, 12).bits(31, 0);
        mesh.bits(2, 0);
        for (int e : ENTRIES) {
            if (e < 0) {
                mesh.bits(2, 1);
            } else {
                mesh.bits(2, 2).bits(3, e);
            }
        }
        for (int c : CORNERS) {
            mesh.bits(4, c + 7);
        }
        byte[] m = mesh.toBytes();
        MovieWriter b = new MovieWriter().u16(id).u32(m.length).bytes(m);
        for (int t = 0; t < 12; t++) {
            b.u16(0);
        }
        b.u16(2).u8(0).string("faces").bits(31, 12);
        b.u8(1).string("uv").string("faces").u8(8).bits(31, 8).bits(31, 36).bits(16 * 8, 0);
        for (int t = 0; t < 12; t++) {
            for (int c = 0; c < 3; c++) {
                b.bits(8, t).bits(8, c).bits(8, (SIDES[t] * 4 + 2) * 255 / 24).bits(8, 128);
            }
        }
        return new MovieWriter().tag(100, b.toBytes());
    }

    /** object.method(args), an Actions argument pushing its value, with the result dropped. */
    static Actions call(Actions s, String object, String method, Object... args) {
        for (int i = args.length - 1; i >= 0; i--) {
            if (args[i] instanceof Actions) {
                s.out.bytes(((Actions) args[i]).toBytes());
            } else {
                s.push(args[i]);
            }
        }
        return s.callMethod(new Actions().get(object), method, args.length).op(0x17);
    }

    /** A frame script: a node showing the model with a material set by (type, layer, option, value) groups. */
    static Actions build(String model, Object... material) {
        Actions s = new Actions().set("angle", 0.0);
        s.push("scene").get("view").push("_scene").op(0x4E).op(0x1D);
        s.push("node", 0.0, "SceneNode2").op(0x40).op(0x1D);
        s.push("mesh", model, 1.0, "MeshBuilder").op(0x40).op(0x1D);
        s.push("mat", 0.0, "Renderer2").op(0x40).op(0x1D);
        for (int i = 0; i < material.length; i += 4) {
            call(s, "mat", "setProperty", material[i], material[i + 1], material[i + 2], material[i + 3]);
        }
        call(s, "mesh", "setSource", "faces", new Actions().get("mat"));
        s.get("node").push("model").get("mesh").op(0x4F);
        call(s, "node", "setTransform", 0.0, 0.0, 5.0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        return call(s, "scene", "attach", "cube", new Actions().get("node"));
    }

    /** The stripes on the sides through the UV set, then the shader and more material. */
    static Object[] textured(String shader, Object... more) {
        Object[] m = {"texture", 1.0, "name", "stripes", "uvg", 1.0, "type", "AngleStretchEffect", "shd", 0.0, "type", shader};
        Object[] all = java.util.Arrays.copyOf(m, m.length + more.length);
        System.arraycopy(more, 0, all, m.length, more.length);
        return all;
    }

    /**
     * The cube and a clip "view" in the middle of a 100 x 100 stage: frame 2 runs build, frame 3
     * turns the cube by step degrees about its upright axis (tilted by tilt) and runs later, frame 4
     * goes back.
     */
    static byte[] movie(Actions build, double tilt, double step, Actions... later) {
        Actions turn = new Actions().push("angle").get("angle").push(step).op(0x47).op(0x1D);
        call(turn, "node", "setTransform", 0.0, 0.0, 5.0, tilt, new Actions().get("angle"), 0.0, 1.0, 1.0, 1.0);
        for (Actions a : later) {
            turn.out.bytes(a.toBytes());
        }
        // Grey stripes, one shade per side, as an image tag: the movie shows them when started.
        int[][] stripes = new int[4][24];
        for (int i = 0; i < 96; i++) {
            stripes[i / 24][i % 24] = 40 + 40 * (i % 24 / 4);
        }
        MovieWriter tags = new MovieWriter().background(0xFFFFFF).bytes(cube(1).toBytes()).export(1, "cube")
                .tag(21, new MovieWriter().u16(3).bytes(BitmapTest.image(stripes)).toBytes()).export(3, "stripes")
                .sprite(2, 1, new MovieWriter().showFrame().end())
                .place(2, 1, new int[] {65536, 0, 0, 65536, 1000, 1000}, null, "view", -1).showFrame()
                .doAction(build).showFrame().doAction(turn).showFrame()
                .doAction(new Actions().push(3.0, 1.0, "gotoAndPlay").op(0x3D).op(0x17)).showFrame().end();
        return MovieWriter.movie(6, 100, 100, 12, 4, tags, false);
    }

    /**
     * Plays the movie to its second frame. The textures the materials name are put into the
     * movie's dictionary: six stripes of four by four texels, one per side; an environment map of
     * one colour; a flat normal map.
     */
    static blaze3d play(byte[] movie, int env) throws Exception {
        blaze3d engine = MovieWriter.play(movie);
        int[] stripes = new int[24 * 4];
        for (int i = 0; i < stripes.length; i++) {
            stripes[i] = 0xFF000000 | COLOURS[i % 24 / 4];
        }
        engine.movie.putByName("stripes", new MipmapTexture(stripes, 24, 4));
        int[] envMap = new int[16 * 16];
        java.util.Arrays.fill(envMap, 0xFF000000 | env);
        engine.movie.putByName("env", new MipmapTexture(envMap, 16, 16));
        engine.movie.putByName("bumps", new MipmapTexture(new int[24 * 4], 24, 4));
        engine.tick();
        return engine;
    }

    static int rgb(blaze3d engine, int x, int y) {
        return MovieWriter.pixel(engine, x, y) & 0xFFFFFF;
    }

    @Test
    public void drawsAndTurnsTheCube() throws Exception {
        MovieWriter.save("cube.swf", movie(build("cube", textured("FlatShader")), -25, 4));
        // Back faces are drawn too: head on, the near side covers 25..75 and hides the far one.
        blaze3d engine = play(movie(build("cube", textured("FlatShader", "shd", 0.0, "doubleSided", 1.0)), 0, 45), 0);
        assertEquals(FRONT, rgb(engine, 50, 50));
        assertEquals(FRONT, rgb(engine, 70, 30));
        assertEquals(0xFFFFFF, rgb(engine, 24, 50));
        assertEquals(0xFFFFFF, rgb(engine, 50, 10));
        // The window shows the stage's colours whatever their top byte.
        BufferedImage window = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        engine.paint(window.getGraphics());
        assertEquals(FRONT, window.getRGB(50, 50) & 0xFFFFFF);
        engine.tick();
        assertEquals(FRONT, rgb(engine, 30, 50));
        assertEquals(FRONT, rgb(engine, 24, 50));
        assertEquals(COLOURS[1], rgb(engine, 70, 50));
        // The edge where the sides meet mixes both.
        int edge = rgb(engine, 50, 50);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(edge), (edge >> shift & 255) > 0x40 && (edge >> shift & 255) < 0xC0);
        }
        assertEquals(0xFFFFFF, rgb(engine, 10, 50));
    }

    /** Both shaders add twice the environment map less 128 to the texture colour of the near side. */
    @Test
    public void shadesWithEnvironmentAndNormalMaps() throws Exception {
        for (Object[] c : new Object[][] {{"EnvMapShader", 3.0, "env"}, {"NormalMapShader", 2.0, "bumps"}}) {
            String shader = (String) c[0];
            Object[] material = textured(shader, "texture", 0.0, "name", "env", "uvg", 0.0, "type", "SphereMapper",
                    "texture", c[1], "name", c[2]);
            blaze3d engine = play(movie(build("cube", material), 0, 45), 0x40C080);
            assertEquals(shader, 0x7F80FF, rgb(engine, 50, 50));
            assertEquals(shader, 0xFFFFFF, rgb(engine, 10, 50));
        }
    }

    /** A mesh naming a model the movie lacks draws nothing; the cube beside it and the timeline go on. */
    @Test
    public void missingModelDrawsNothing() throws Exception {
        Actions both = build("cube", textured("FlatShader"));
        both.out.bytes(build("none", textured("FlatShader")).toBytes());
        blaze3d engine = play(movie(both, 0, 45), 0);
        engine.tick();
        assertEquals("45", engine.root.findByName("angle").toString());
        assertEquals(FRONT, rgb(engine, 50, 50));
        assertEquals(0xFFFFFF, rgb(engine, 10, 50));
    }

    /** UV generators set once the cube is drawn, one of them failing to load, leave the cube drawn. */
    @Test
    public void setsUvGeneratorsLater() throws Exception {
        Actions later = call(new Actions(), "mat", "setProperty", "uvg", 0.0, "type", "SphereMapper");
        call(later, "mat", "setProperty", "uvg", 2.0, "type", "NoSuchEffect");
        blaze3d engine = play(movie(build("cube", textured("FlatShader", "texture", 0.0, "name", "env")), 0, 45, later), 0);
        engine.tick();
        assertEquals(FRONT, rgb(engine, 30, 50));
        assertEquals(COLOURS[1], rgb(engine, 70, 50));
    }

    /**
     * The cube turned about the view axis: a pixel it tints, even in part, samples as covered,
     * and only such pixels get the scene's object tag.
     */
    @Test
    public void samplesAndTagsOnlyTheCube() throws Exception {
        Actions turned = call(build("cube", textured("FlatShader")), "node", "setTransform", 0.0, 0.0, 5.0, 0.0, 0.0, 30.0, 1.0, 1.0, 1.0);
        turned.get("view").push("objectTrackingEnabled", 1.0).op(0x4F);
        blaze3d engine = play(movie(turned, 0, 45), 0);
        Rasterizer drawn = ((SceneNode2) engine.root.findByName("scene")).renderState;
        for (int i = 0; i < 100 * 100; i++) {
            boolean tinted = rgb(engine, i % 100, i / 100) != 0xFFFFFF;
            assertTrue(i + "", !tinted || drawn.depthAt(i % 100, i / 100) != 0.0F);
            assertTrue(i + "", tinted || drawn.cellTags[i] == 0);
        }
    }

    /** Stretched twice along x, the cube's corner normals lean half as far along x. */
    @Test
    public void stretchedCubeTurnsItsNormals() throws Exception {
        Actions wide = call(build("cube", textured("FlatShader")), "node", "setTransform", 0.0, 0.0, 5.0, 0.0, 0.0, 0.0, 2.0, 1.0, 1.0);
        SceneNode2 node = (SceneNode2) play(movie(wide, 0, 45), 0).root.findByName("node");
        float[] model = node.model.normalData;
        // The view normals come as (-y, x, z).
        for (int i = 0; i < node.model.vertexCount * 3; i += 3) {
            assertEquals(model[i] / model[i + 2] / 2, node.viewNormals[i + 1] / node.viewNormals[i + 2], 1e-4);
            assertEquals(-model[i + 1] / model[i + 2], node.viewNormals[i] / node.viewNormals[i + 2], 1e-4);
        }
    }

    /** Between a red upper and a green lower half, the texels on both sides of the edge are edge texels. */
    @Test
    public void flagsTexelsOnBothSidesOfAnEdge() throws Exception {
        int[] halves = new int[8 * 8];
        for (int i = 0; i < halves.length; i++) {
            halves[i] = i < 32 ? 0xFFFF0000 : 0xFF00FF00;
        }
        MipmapTexture texture = new MipmapTexture(halves, 8, 8);
        blaze3d engine = MovieWriter.play(movie(build("cube", textured("FlatShader")), 0, 45));
        engine.movie.putByName("stripes", texture);
        engine.tick();
        for (int x = 1; x < 7; x++) {
            // The flag with distance 0 in bits 24..30.
            assertEquals(0x80, texture.levels[0][3 * 8 + x] >>> 24);
            assertEquals(0x80, texture.levels[0][4 * 8 + x] >>> 24);
        }
    }
}
