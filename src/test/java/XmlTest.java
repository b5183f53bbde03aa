/*
 * Scripts create MovieLoader objects to parse XML strings and to load documents from files or over
 * HTTP, then read node names, attributes, text and the printed form. loader installs an onLoad
 * handler that copies the ok flag, the root node's name, the byte counts and the text onto the
 * loader, then traces it. The tests then poll, sleeping and calling engine.tick, until those
 * values appear; System.out is captured so the traces can be checked.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;

/** J10: scripts parse, walk and print XML, and load a document beside the movie. */
public class XmlTest {
    /**
     * The space in "<item >" is dropped when the document is printed back, which the parsing test
     * expects.
     */
    static final String DOC = "<list size=\"2\"><item >one</item><br/></list>";

    /** name = x.firstChild.<path...> */
    static Actions read(Actions s, String name, String x, String... path) {
        // Each path element is one property read on the value before it, starting from the
        // variable x.
        s.push(name).get(x);
        for (String p : path) {
            s.push(p).op(0x4E);
        }
        return s.op(0x1D);
    }

    @Test
    public void parsesWalksAndPrints() throws Exception {
        Actions s = new Actions();
        s.push("x", 0.0, "MovieLoader").op(0x40).op(0x1D);
        s.push(DOC, 1.0).get("x").push("parseXml").op(0x52).op(0x17);
        read(s, "name", "x", "firstChild", "nodeName");
        read(s, "size", "x", "firstChild", "attributes", "size");
        read(s, "text", "x", "firstChild", "firstChild", "firstChild", "nodeValue");
        read(s, "br", "x", "firstChild", "lastChild", "nodeName");
        s.push("back", 0.0).get("x").push("toString").op(0x52).op(0x1D);
        blaze3d engine = ScriptTest.run(s, 1, null);
        assertEquals("list", ScriptTest.value(engine, "name"));
        assertEquals("2", ScriptTest.value(engine, "size"));
        assertEquals("one", ScriptTest.value(engine, "text"));
        assertEquals("br", ScriptTest.value(engine, "br"));
        assertEquals(DOC.replace(" >", ">"), ScriptTest.value(engine, "back"));
    }

    /** this.<name> = this.<method>() */
    static Actions keep(Actions s, String name, String method) {
        // The method is called with a count of 0 and its result is stored on this under name.
        return s.get("this").push(name, 0.0).get("this").push(method).op(0x52).op(0x4F);
    }

    /** x = new MovieLoader(); x.onLoad = function (ok) {...}; x.load(path) */
    static Actions loader(Actions s, String x, String path) {
        s.push(x, 0.0, "MovieLoader").op(0x40).op(0x1D);
        // The handler's parameter ok is copied onto the loader so the test can read it afterwards.
        Actions onLoad = new Actions().get("this").push("ok").get("ok").op(0x4F);
        onLoad.get("this").push("name").get("this").push("firstChild").op(0x4E).push("nodeName").op(0x4E).op(0x4F);
        keep(keep(keep(onLoad, "loaded", "getLoadedBytes"), "total", "getTotalBytes"), "back", "toString");
        // The printed form lets the test check that onLoad ran only once and see the missing-file
        // message alongside it.
        onLoad.get("this").trace();
        s.get(x).push("onLoad").function("", onLoad, "ok").op(0x4F);
        // Relative paths resolve under target/movies, as the missing-file message checked below
        // shows.
        return s.push(path, 1.0).get(x).push("load").op(0x52).op(0x17);
    }

    @Test
    public void loadsADocumentBesideTheMovieAndCallsOnLoadOnATick() throws Exception {
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\"?><list size=\"40\">");
        for (int i = 0; i < 40; i++) {
            doc.append("<item>number ").append(i).append("</item>");
        }
        String text = doc.append("</list>").toString();
        Files.createDirectories(Paths.get("target/movies"));
        Files.write(Paths.get("target/movies/list.xml"), text.getBytes("UTF-8"));
        // x loads an existing file and y a missing one, so both outcomes run in one movie.
        Actions s = loader(loader(new Actions(), "x", "list.xml"), "y", "none.xml");
        byte[] movie = MovieWriter.movie(6, 100, 50, 12, 1, new MovieWriter().doAction(s).showFrame().end(), false);
        MovieWriter.save("xml.swf", movie);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured for the whole run and restored in finally even if playing fails.
        System.setOut(new PrintStream(printed, true));
        ScriptObject x, y;
        try {
            blaze3d engine = MovieWriter.play(movie);
            x = engine.root.findByName("x");
            y = engine.root.findByName("y");
            // Waits up to 500 × 10 ms without ticking, until the bytes are loaded and the
            // missing-file message is printed.
            for (int i = 0; i < 500 && !(x.resolveByName("loaded", false).isTruthy()
                    && printed.toString().contains("Resource not found")); i++) {
                Thread.sleep(10);
            }
            // Loading alone must not have called onLoad; it is delivered only by a tick.
            assertEquals("onLoad waits for a tick", ScriptObject.NIL, x.resolveByName("name", false));
            for (int i = 0; i < 500 && x.resolveByName("name", false) == ScriptObject.NIL; i++) {
                Thread.sleep(5);
                engine.tick();
            }
            // One extra tick after name appears lets the assertion below catch onLoad running a
            // second time.
            Thread.sleep(5);
            engine.tick();
        } finally {
            System.setOut(out);
        }
        assertEquals("true", x.resolveByName("ok", false).toString());
        assertEquals("list", x.resolveByName("name", false).toString());
        assertEquals(String.valueOf(text.length()), x.resolveByName("total", false).toString());
        assertEquals(String.valueOf(text.length()), x.resolveByName("loaded", false).toString());
        assertEquals(text, x.resolveByName("back", false).toString());
        assertEquals("onLoad runs once", printed.toString().indexOf(text), printed.toString().lastIndexOf(text));
        // y's ok stays NIL, so onLoad never ran for the missing file.
        assertEquals(ScriptObject.NIL, y.resolveByName("ok", false));
        String missing = "Resource not found: " + new File("target/movies/none.xml").toURI();
        assertTrue(printed.toString(), printed.toString().contains(missing));
    }

    @Test
    public void loadsADocumentSentWithoutALength() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", t -> {
            // A length of 0 makes the server send the body chunked, with no Content-Length header.
            t.sendResponseHeaders(200, 0);
            t.getResponseBody().write(DOC.getBytes("UTF-8"));
            t.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/list.xml";
            blaze3d engine = MovieWriter.play(MovieWriter.movie(6, 100, 50, 12, 1, new MovieWriter().doAction(loader(new Actions(), "x", url)).showFrame().end(), false));
            ScriptObject x = engine.root.findByName("x");
            for (int i = 0; i < 500 && x.resolveByName("name", false) == ScriptObject.NIL; i++) {
                Thread.sleep(10);
                engine.tick();
            }
            assertEquals("list", x.resolveByName("name", false).toString());
        } finally {
            server.stop(0);
        }
    }
}
