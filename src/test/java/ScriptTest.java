/*
 * Builds one-frame movies whose frame script is an assembled Actions byte sequence, plays them,
 * then reads back as strings the variables the script left on the root. run wraps the script in a
 * doAction tag followed by showFrame and plays the result, and value looks a name up on the
 * engine's root. Each test appends many statements to one Actions, runs it once and asserts on the
 * stored results. Calls follow one stack pattern: arguments pushed last-first, then their count,
 * then the object and method name.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J5 and J6: frame scripts compute values, build objects and call engine classes. */
public class ScriptTest {
    static blaze3d run(Actions script, int frames, MovieWriter more) throws Exception {
        MovieWriter tags = new MovieWriter().doAction(script).showFrame();
        // more is optional; its tags go after the first frame's showFrame.
        if (more != null) {
            tags.bytes(more.toBytes());
        }
        return MovieWriter.play(MovieWriter.movie(6, 100, 50, 12, frames, tags.end(), false));
    }

    static String value(blaze3d engine, String name) {
        return engine.root.findByName(name).toString();
    }

    /** if (n < 2) return n; return fib(n - 1) + fib(n - 2); */
    static Actions fibBody() {
        // The early-return block is built on its own only so that its byte length can be measured
        // before the branch is written.
        Actions early = new Actions().get("n").op(0x3E);
        int skip = early.toBytes().length;
        // The branch operand is the early block's byte length, so the branch skips exactly those
        // bytes and lands on the recursive part.
        Actions body = new Actions().get("n").push(2.0).op(0x48).op(0x12).op(0x9D, new MovieWriter().u16(skip));
        // The early block must follow the branch directly, or the skip length would point into the
        // wrong bytes.
        body.out.bytes(early.toBytes());
        // Each recursive call pushes its argument, then the count 1.0 and the name fib; the second
        // call repeats this with n - 2.
        body.get("n").push(1.0).op(0x0B).push(1.0, "fib").op(0x3D);
        body.get("n").push(2.0).op(0x0B).push(1.0, "fib").op(0x3D);
        return body.op(0x47).op(0x3E);
    }

    @Test
    public void computesWithValuesFunctionsAndObjects() throws Exception {
        Actions s = new Actions();
        // Checked below as 14, which is 2 + 3 × 4.
        s.push("sum", 2.0, 3.0, 4.0).op(0x0C).op(0x47).op(0x1D);
        s.push("less", 2.0, 10.0).op(0x48).op(0x1D);
        s.push("text", "a", 1.0).op(0x47).op(0x1D);
        // Splitting "x,y,z" on "," gives three parts, so the stored length is 3.
        s.push("parts", ",", 1.0, "x,y,z", "split").op(0x52).push("length").op(0x4E).op(0x1D);
        // Elements are pushed last-first with the count 3 on top, so arr reads 1,2,3.
        s.push("arr", 3.0, 2.0, 1.0, 3.0).op(0x42).op(0x1D);
        // The call's result is popped rather than stored; appending 4 makes joined "1,2,3,4" and
        // count 4.
        s.push(4.0, 1.0).get("arr").push("append2").op(0x52).op(0x17);
        s.push("joined", 0.0).get("arr").push("toString").op(0x52).op(0x1D);
        s.push("count").get("arr").push("length").op(0x4E).op(0x1D);
        s.function("fib", fibBody(), "n");
        // fib(10) recurses through fibBody and is checked as 55.
        s.push("fib10", 10.0, 1.0, "fib").op(0x3D).op(0x1D);
        // Pt is used as a constructor, and its body copies the parameter x onto this.
        s.function("Pt", new Actions().get("this").push("x").get("x").op(0x4F), "x");
        s.get("Pt").push("prototype").op(0x4E).push("twice");
        // The anonymous function becomes Pt.prototype.twice and returns this.x times 2, so new
        // Pt(5) gives ten = 10.
        s.function("", new Actions().get("this").push("x").op(0x4E).push(2.0).op(0x0C).op(0x3E));
        s.op(0x4F);
        s.push("p", 5.0, 1.0, "Pt").op(0x40).op(0x1D);
        s.push("ten", 0.0).get("p").push("twice").op(0x52).op(0x1D);
        // g is set outside readG, so seen = 7 shows that a function body resolves outer variables.
        s.set("g", 7.0).function("readG", new Actions().get("g").op(0x3E));
        s.push("seen", 0.0, "readG").op(0x3D).op(0x1D);
        Actions inWith = new Actions().push("y").get("x").op(0x1D);
        // The block's length is the operand and its bytes follow; with p as the scope, x resolves
        // to p.x = 5, while y still lands on the root, where value finds it.
        s.get("p").op(0x94, new MovieWriter().u16(inWith.toBytes().length)).out.bytes(inWith.toBytes());
        Actions inTry = new Actions().set("tried", true);
        // The header gives the first block's length and zero lengths for the two blocks after it,
        // so only the block setting tried runs.
        s.op(0x8F, new MovieWriter().u8(0).u16(inTry.toBytes().length).u16(0).u16(0).u8(0)).out.bytes(inTry.toBytes());
        s.push("kind", "missing").op(0x1C).op(0x44).op(0x1D);
        // "0x1F" parses to 31, while "0x" with no digits gives NaN.
        s.push("hex", "0x1F").op(0x4A).op(0x1D).push("badHex", "0x").op(0x4A).op(0x1D);
        // A static engine-class call: MathLib.sqrt(16) is checked as 4.
        s.push("root", 16.0, 1.0, "MathLib").op(0x1C).push("sqrt").op(0x52).op(0x1D);
        blaze3d engine = run(s, 1, null);
        assertEquals("14", value(engine, "sum"));
        assertEquals("true", value(engine, "less"));
        assertEquals("a1", value(engine, "text"));
        assertEquals("3", value(engine, "parts"));
        assertEquals("1,2,3,4", value(engine, "joined"));
        assertEquals("4", value(engine, "count"));
        assertEquals("55", value(engine, "fib10"));
        assertEquals("10", value(engine, "ten"));
        assertEquals("7", value(engine, "seen"));
        assertEquals("5", value(engine, "y"));
        assertEquals("true", value(engine, "tried"));
        assertEquals("undefined", value(engine, "kind"));
        assertEquals("31", value(engine, "hex"));
        assertEquals("NaN", value(engine, "badHex"));
        assertEquals("4", value(engine, "root"));
    }

    /** function f() { with (o) { return 5; } return 7; } and g() { try { return 5; } finally { fin = true; } return 7; } */
    @Test
    public void returnsFromInsideWithAndTry() throws Exception {
        Actions five = new Actions().push(5.0).op(0x3E);
        Actions f = new Actions().get("o");
        // f's block is five, so its early return happens inside that block.
        f.op(0x94, new MovieWriter().u16(five.toBytes().length)).out.bytes(five.toBytes());
        Actions fin = new Actions().set("fin", true);
        Actions g = new Actions();
        // The header's three lengths are five's, zero and fin's; fin's bytes follow five's, so fin
        // runs after the return inside five.
        g.op(0x8F, new MovieWriter().u8(2).u16(five.toBytes().length).u16(0).u16(fin.toBytes().length).u8(0));
        g.out.bytes(five.toBytes()).bytes(fin.toBytes());
        // o is built with a count of 0 and only serves as the scope object for f.
        Actions s = new Actions().push("o", 0.0).op(0x43).op(0x1D);
        // Each body ends with a return of 7, so the results of 5 show that the inner returns left
        // the function.
        s.function("f", f.push(7.0).op(0x3E)).function("g", g.push(7.0).op(0x3E));
        s.push("fromWith", 0.0, "f").op(0x3D).op(0x1D).push("fromTry", 0.0, "g").op(0x3D).op(0x1D);
        blaze3d engine = run(s, 1, null);
        assertEquals("5", value(engine, "fromWith"));
        assertEquals("5", value(engine, "fromTry"));
        assertEquals("true", value(engine, "fin"));
    }

    /** for (k in "x,y".split(",")) and over a split of 300 parts, more keys than the stack holds at once */
    @Test
    public void enumeratesArraysMadeBySplit() throws Exception {
        Actions s = new Actions();
        // Two parts give keys 0 and 1; collecting three stack values into an array gives
        // "1,0,null", the keys plus the value beneath them.
        s.push("keys", ",", 1.0, "x,y", "split").op(0x52).op(0x55).push(3.0).op(0x42).op(0x1D);
        // The 300-part split leaves its keys unconsumed; done is set only if the script keeps
        // running past that.
        s.push(",", 1.0, ",".repeat(299), "split").op(0x52).op(0x55).set("done", true);
        blaze3d engine = run(s, 1, null);
        assertEquals("1,0,null", value(engine, "keys"));
        assertEquals("true", value(engine, "done"));
    }

    /** Engine calls that throw, or get no argument list while overloaded, give undefined or pick a fitting member. */
    @Test
    public void javaCallsThatThrowOrGetNoArguments() throws Exception {
        Actions s = new Actions();
        s.push("r", 0.0, "Renderer2").op(0x40).op(0x1D);
        // The call throws inside the engine class, and the stored result is undefined rather than
        // the script stopping.
        s.push("failed", 5.0, "a", -1.0, "colour", 4.0).get("r").push("setProperty").op(0x52).op(0x1D);
        // A count of 0 on an overloaded member still gives undefined.
        s.push("noArgs", 0.0).get("r").push("setProperty").op(0x52).op(0x1D);
        s.push("bad", -1.0, 1.0, "ArrayValue").op(0x40).op(0x1D);
        // An empty member name on Matrix43 still yields a value whose type string is "object".
        s.push("m", 0.0).get("Matrix43").push("").op(0x52).op(0x44).op(0x1D);
        blaze3d engine = run(s, 1, null);
        assertEquals("undefined", value(engine, "failed"));
        assertEquals("undefined", value(engine, "noArgs"));
        assertEquals("undefined", value(engine, "bad"));
        assertEquals("object", value(engine, "m"));
    }
}
