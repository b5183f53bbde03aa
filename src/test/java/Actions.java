import java.util.ArrayList;
import java.util.List;

/** Writes script bytecode for the tests, one action at a time. */
class Actions {
    final MovieWriter out = new MovieWriter();

    Actions op(int code) {
        out.u8(code);
        return this;
    }

    Actions op(int code, MovieWriter body) {
        byte[] b = body.toBytes();
        out.u8(code).u16(b.length).bytes(b);
        return this;
    }

    /** Pushes strings, numbers (as doubles), booleans and null. */
    Actions push(Object... values) {
        MovieWriter b = new MovieWriter();
        for (Object v : values) {
            if (v instanceof String) {
                b.u8(0).string((String) v);
            } else if (v instanceof Boolean) {
                b.u8(5).u8((Boolean) v ? 1 : 0);
            } else if (v == null) {
                b.u8(2);
            } else {
                long bits = Double.doubleToLongBits(((Number) v).doubleValue());
                b.u8(6).u32((int) (bits >>> 32)).u32((int) bits);
            }
        }
        return op(0x96, b);
    }

    /** name = value */
    Actions set(String name, Object value) {
        return push(name, value).op(0x1D);
    }

    Actions get(String name) {
        return push(name).op(0x1C);
    }

    /** Calls a named function with the arguments already pushed in reverse order. */
    Actions call(String name, int args) {
        return push((double) args, name).op(0x3D);
    }

    /** Calls a method: the arguments are pushed before (last first), target pushes the object. */
    Actions callMethod(Actions target, String method, int args) {
        push((double) args);
        out.bytes(target.toBytes());
        return push(method).op(0x52);
    }

    Actions stop() {
        return op(0x07);
    }

    Actions trace() {
        return op(0x26);
    }

    /** A function with named parameters whose body is the given actions. */
    Actions function(String name, Actions body, String... params) {
        byte[] code = body.out.toBytes();
        MovieWriter b = new MovieWriter().string(name).u16(params.length);
        for (String p : params) {
            b.string(p);
        }
        b.u16(code.length);
        op(0x9B, b);
        out.bytes(code);
        return this;
    }

    Actions end() {
        return op(0);
    }

    byte[] toBytes() {
        return out.toBytes();
    }
}
