/*
 * Turns movie bytes into engine data. readHeader must run first: it inflates a compressed body,
 * points the bit reader past the eight-byte header and sizes the dictionary by frame count. load
 * then walks tags from the current position and dispatches each by code, sending definitions
 * through define or defineBitmap into the shared dictionary and updating the depths array for
 * placements and removals. pos, data and tagEnd are shared by every handler, and frame scripts are
 * wrapped as interpreted functions over the same byte array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;

/**
 * Reads a movie: the header (FWS, or CWS whose body is zlib-packed), then the tags of the main
 * timeline and of each nested clip. Definition tags become dictionary entries, placement tags
 * become Sprite records on their timeline.
 */
class Reader extends BitStreamReader {
    blaze3d engine;
    ResourceCache dictionary;
    int version;
    /**
     * End offset of the tag being read; defineBitmap uses it to find how many bytes remain.
     */
    int tagEnd;
    int frameRate;
    int frameCount;

    Reader(blaze3d engine, ResourceCache dictionary) {
        this.engine = engine;
        this.dictionary = dictionary;
    }

    /** Reads the header of a whole movie file: version, stage rectangle, frame rate and count. */
    void readHeader(byte[] file) throws IOException {
        // Rejects input shorter than eight bytes or not starting with FWS or CWS; the final pair
        // is one alternative because && binds tighter than ||.
        if (file.length < 8 || file[1] != 'W' || file[2] != 'S' || file[0] != 'F' && file[0] != 'C') {
            throw new IOException("not a movie file");
        }
        // The version sits at offset 3; bytes 4 to 7 are not read here.
        version = file[3] & 0xFF;
        if (file[0] == 'C') {
            Inflater inflater = new Inflater();
            // Only the body after the eight-byte header is compressed. The header is copied
            // unchanged, so offsets match an uncompressed file and setData(file, 8) works for
            // both.
            inflater.setInput(file, 8, file.length - 8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(file, 0, 8);
            byte[] buffer = new byte[65536];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    // An inflate that yields nothing while waiting for input or a dictionary can
                    // never make progress; without this check the loop would spin forever.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        throw new IOException("truncated movie file");
                    }
                    out.write(buffer, 0, n);
                }
            } catch (java.util.zip.DataFormatException e) {
                throw new IOException("broken movie file: " + e.getMessage());
            } finally {
                // Releases the inflater's native memory on success and on failure alike.
                inflater.end();
            }
            file = out.toByteArray();
        }
        setData(file, 8);
        try {
            dictionary.zone = readRect();
            frameRate = readU16();
            frameCount = readU16();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("truncated movie file");
        }
        // Keeps at least one slot when the header declares zero frames.
        dictionary.allocate(Math.max(frameCount, 1));
    }

    /** Reads tags into the timeline until its end tag; depths holds the record at each depth. */
    void load(Renderer timeline, Sprite[] depths) {
        int frame = 0;
        // Fewer than two bytes left ends the loop, just as the end tag would.
        while (pos + 2 <= data.length) {
            int header = readU16();
            // The high ten bits are the code and the low six the length, with 0x3f escaping to a
            // 32-bit length. For example, header 0x0106 gives code 4 and 6 bytes.
            int length = header & 0x3f;
            if (length == 0x3f) {
                length = readInt32();
            }
            int end = pos + length;
            // Set before dispatch so handlers can measure the tag's remaining bytes.
            tagEnd = end;
            int code = header >> 6;
            switch (code) {
                case 0:
                    timeline.syncProgress();
                    return;
                case 1:
                    // Counts show-frame tags, so tags before the first one belong to frame 0.
                    frame++;
                    timeline.progress = frame;
                    break;
                case 2:
                    define(new ShapeRenderer(1));
                    break;
                case 22:
                    define(new ShapeRenderer(2));
                    break;
                case 32:
                    define(new ShapeRenderer(3));
                    break;
                case 34:
                    define(new ButtonTag());
                    break;
                case 37:
                    define(new EditTextTag());
                    break;
                case 39:
                    define(new Renderer());
                    break;
                case 21:
                case 35:
                    defineBitmap(code == 35);
                    break;
                case 48:
                    define(new FontTable());
                    break;
                case 4:
                case 26:
                    // Placements for frames past the timeline's bucket count are read over.
                    if (frame < timeline.bucketCount) {
                        place(timeline, depths, frame, code == 26);
                    }
                    break;
                case 5:
                case 28:
                    // Code 5 carries a character id before the depth, which is skipped; code 28
                    // has only the depth.
                    if (code == 5) {
                        readU16();
                    }
                    int depth = readU16();
                    if (depths[depth] != null) {
                        // Removal takes effect in the current frame, so the record last shows in
                        // the frame before.
                        depths[depth].lastFrame = frame - 1;
                        depths[depth] = null;
                    }
                    break;
                case 9:
                    // Only the main timeline takes the background colour.
                    if (timeline == dictionary) {
                        engine.background = readColor(1);
                    }
                    break;
                case 12:
                case 59:
                    // Code 59 starts with a U16 that is skipped before its actions.
                    if (code == 59) {
                        readU16();
                    }
                    if (frame < timeline.bucketCount) {
                        // The actions run from pos to the tag end, with four register slots, no
                        // parameters and flags 0.
                        JavaBridgeFunction actions = new JavaBridgeFunction(new ActionInterpreter(data, dictionary), pos, end, null, 4, 0, null, null, 0);
                        if (code == 12) {
                            timeline.addFrameScript(frame, actions);
                        } else {
                            timeline.addInitScript(frame, actions);
                        }
                    }
                    break;
                case 43:
                    timeline.register(frame, readString());
                    break;
                case 100:
                    define(new Document());
                    break;
                case 56:
                    // Each id and label pair names a dictionary node, which then can also be found
                    // by that label; unknown ids are ignored.
                    for (int count = readU16(); count > 0; count--) {
                        int id = readU16();
                        String label = readString();
                        Node node = dictionary.getEntry(id);
                        if (node != null) {
                            node.label = label;
                            dictionary.putByName(label, node);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Moves to the tag end however far the handler read, keeping the stream aligned.
            pos = end;
        }
        // Running out of data without an end tag still syncs progress.
        timeline.syncProgress();
    }

    /** The tag loop moves on to the tag's end afterwards, however far readDefinition read. */
    void define(Node node) {
        dictionary.putEntry(node.readDefinition(this), node);
    }

    /** An image in the predictive codec: id, [U32 length of the image stream,] the image, [its alpha stream]. */
    void defineBitmap(boolean alpha) {
        int id = readU16();
        // Code 35 gives a 32-bit image length followed by an alpha stream; in code 21 the image
        // fills the rest of the tag.
        int length = alpha ? readInt32() : tagEnd - pos;
        PredictiveImageDecoder decoder = new PredictiveImageDecoder();
        decoder.setData(data, pos, length);
        if (alpha) {
            decoder.setAlphaData(data, pos + length, tagEnd - pos - length);
        }
        dictionary.putEntry(id, new MipmapTexture(decoder));
    }

    void place(Renderer timeline, Sprite[] depths, int frame, boolean extended) {
        // A plain placement behaves like flags 0x06: a new character with a matrix, read as id
        // then depth.
        int flags = extended ? readU8() : 0x06;
        int depth;
        int id = 0;
        if (extended) {
            depth = readU16();
            if ((flags & 0x02) != 0) {
                id = readU16();
            }
        } else {
            id = readU16();
            depth = readU16();
        }
        AffineTransform matrix = (flags & 0x04) != 0 ? readMatrix() : null;
        ColorTransform colorTransform = null;
        if ((flags & 0x08) != 0) {
            colorTransform = new ColorTransform();
            readColorTransform(colorTransform);
        }
        int ratio = (flags & 0x10) != 0 ? readU16() : -1;
        String name = (flags & 0x20) != 0 ? readString() : "";
        int clipDepth = (flags & 0x40) != 0 ? readU16() : -1;
        Sprite current = depths[depth];
        // Without flag 0x02 no character is given, so the tag changes the existing record.
        if ((flags & 0x02) == 0) {
            // A move: the record at this depth takes the new matrix and colour from this frame on.
            if (current != null) {
                current.add(0, matrix == null ? null : new Reference(matrix, frame));
                if (colorTransform != null && current.entries[1] == null) {
                    // Going back before the first tint finds the object untinted again.
                    current.add(1, new Reference(new ColorTransform(), current.firstFrame));
                }
                current.add(1, colorTransform == null ? null : new Reference(colorTransform, frame));
            }
            return;
        }
        // A new character at an occupied depth replaces it; the old record ends the frame before.
        if (current != null) {
            current.lastFrame = frame - 1;
        }
        // The record stays open until it is removed or replaced, and a missing matrix becomes the
        // identity.
        Sprite sprite = new Sprite(frame, Integer.MAX_VALUE, id, depth, matrix == null ? new AffineTransform() : matrix,
                colorTransform, ratio, name, clipDepth, null);
        timeline.appendNode(sprite);
        depths[depth] = sprite;
    }

    void reset() {
        // Drops the byte array and dictionary references once loading is done.
        data = null;
        dictionary = null;
    }
}
