/*
 * Decodes values from a byte array starting at pos: little-endian integers and floats,
 * zero-terminated strings, and bit-packed records such as rectangles, matrices and color
 * transforms. The bit reads share bitBuffer and bitCount and pull whole bytes from data, advancing
 * pos as they go. The byte-level readers use pos directly and ignore any buffered bits. Each
 * structured bit reader clears the bit state first, so it starts on the byte at pos and drops any
 * leftover bits of a partly read byte. setData has to run before any read.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

class BitStreamReader
{
  byte data[];
  int pos;
  int pad;
  /**
   * Holds the not yet consumed low bitCount bits of the last byte loaded by readBits; the mask in
   * readBits keeps the bits above them at zero.
   */
  int bitBuffer;
  /**
   * Number of bits still unread in bitBuffer, from 0 to 8.
   */
  int bitCount;

  /**
   * Points the reader at a new buffer without clearing the bit state; call resetBits or a
   * structured reader before reading bits.
   */
  final void setData(byte[] data, int pos)
  {
    this.data = data;
    this.pos = pos;
  }

  /**
   * Drops any partly read byte so the next readBits starts at data[pos].
   */
  final void resetBits()
  {
    this.bitCount = 0;
    this.bitBuffer = 0;
  }

  /**
   * Returns the next count bits, most significant first, as an unsigned value. When the buffer
   * runs short it pulls in whole bytes, so widths above 8 work too. Running past the end of data
   * throws ArrayIndexOutOfBoundsException.
   */
  final int readBits(int count)
  {
    boolean strict = Renderer.strictMode;
    int result = 0;
    int missing;
    do
    {
      missing = count - this.bitCount;

      if (missing <= 0)
        break;
      // Moves the remaining buffered bits up into the top of the result. The low missing bits are filled
      // from the next byte.
      result |= this.bitBuffer << missing;
      count -= this.bitCount;
      this.bitBuffer = (0xFF & this.data[(this.pos++)]);
      this.bitCount = 8;
      if (strict)
        return result;
    }
    while (!strict);

    // missing is zero or negative here, so this shifts right by bitCount - count and keeps only the
    // top count buffered bits. Example: buffer 0b10110 (5 bits), read 3 gives 0b101.
    result |= this.bitBuffer >>> -missing;
    this.bitCount -= count;
    // Clears the consumed bits so only the low bitCount remain. Example: with 2 bits left the mask
    // is 255 >>> 6 = 3; with 0 left the mask is 0.
    this.bitBuffer &= 255 >>> 8 - this.bitCount;

    return result;
  }
  /**
   * Reads a count-bit two's-complement field through readBits; the callers shown pass widths taken
   * from 4- or 5-bit fields, so count stays at most 31.
   */
  final int readSignedBits(int count) {
    int value = readBits(count);

    // Sign-extends from bit count-1. Example: a 4-bit field 0b1110 (14) becomes -2.
    if ((value & 1 << count - 1) != 0) {
      value |= -1 << count;
    }
    return value;
  }
  final int readU8() {
    return 0xFF & this.data[(this.pos++)];
  }

  /**
   * Little-endian: bytes 0x34, 0x12 give 0x1234.
   */
  final int readU16() {
    int value = 0xFF & this.data[this.pos] | (0xFF & this.data[(this.pos + 1)]) << 8;

    this.pos += 2;

    return value;
  }

  final int readS16() {
    int value = readU16();

    // Example: 0xFFFE has bit 15 set, so OR-ing in 0xFFFF0000 yields -2.
    if ((value & 0x8000) != 0) {
      value |= -65536;
    }
    return value;
  }

  final int readInt32()
  {
    // Little-endian; each byte is masked with 0xFF so a byte above 0x7F does not sign-extend over
    // the higher bytes.
    int value = 0xFF & this.data[this.pos] | (0xFF & this.data[(this.pos + 1)]) << 8 | (0xFF & this.data[(this.pos + 2)]) << 16 | (0xFF & this.data[(this.pos + 3)]) << 24;

    this.pos += 4;

    return value;
  }

  // the high word is stored first, the low word second
  final long readInt64()
  {
    // The 0xFFFFFFFFL mask stops a low word with its top bit set from sign-extending; without it
    // 0x80000000 would be added as a negative number and borrow from the high word.
    long low = (0xFF & this.data[(this.pos + 4)] | (0xFF & this.data[(this.pos + 5)]) << 8 | (0xFF & this.data[(this.pos + 6)]) << 16 | (0xFF & this.data[(this.pos + 7)]) << 24) & 0xFFFFFFFFL;

    // high is sign-extended to long, but the shift by 32 below drops those upper bits.
    long high = 0xFF & this.data[(this.pos + 0)] | (0xFF & this.data[(this.pos + 1)]) << 8 | (0xFF & this.data[(this.pos + 2)]) << 16 | (0xFF & this.data[(this.pos + 3)]) << 24;
    this.pos += 8;

    return low + (high << 32);
  }

  final float readFloat() {
    return Float.intBitsToFloat(readInt32());
  }

  final double readDouble() {
    return Double.longBitsToDouble(readInt64());
  }

  /**
   * Reads from a fresh byte: a 2-bit mode, a 4-bit width, then four scale fields if mode bit 0 is
   * set and four offset fields if mode bit 1 is set, each field that wide. Absent scales become
   * 256 and absent offsets 0. Example: mode 2 with width 9 reads four 9-bit offsets and no scales.
   */
  void readColorTransform(ColorTransform transform)
  {
    this.bitCount = 0;
    this.bitBuffer = 0;
    transform.mode = readBits(2);
    int bits = readBits(4);

    scales:
    {
      if ((transform.mode & 0x1) != 0) {
        transform.redScale = readSignedBits(bits);
        transform.greenScale = readSignedBits(bits);
        transform.blueScale = readSignedBits(bits);
        transform.alphaScale = readSignedBits(bits);

        if (!Renderer.strictMode) break scales;
      }
      transform.alphaScale = 256;
      transform.blueScale = 256;
      transform.greenScale = 256;
      transform.redScale = 256;
    }

    if ((transform.mode & 0x2) != 0) {
      transform.redOffset = readSignedBits(bits);
      transform.greenOffset = readSignedBits(bits);
      transform.blueOffset = readSignedBits(bits);
      transform.alphaOffset = readSignedBits(bits);
    } else {
      transform.alphaOffset = 0;
      transform.blueOffset = 0;
      transform.greenOffset = 0;
      transform.redOffset = 0;
    }
  }

  /**
   * Before version 3 it reads three bytes as red, green and blue, with alpha fixed at 0xFF. From
   * version 3 on, a fourth byte is alpha and goes into the top byte. Example: bytes 0x10 0x20 0x30
   * 0x40 give 0x40102030.
   */
  final int readColor(int version) {
    int color;
    if (version < 3)
    {
      color = 0xFF000000 | (0xFF & this.data[(this.pos++)]) << 16 | (0xFF & this.data[(this.pos++)]) << 8 | 0xFF & this.data[(this.pos++)];

      if (!Renderer.strictMode)
        return color;
    }
    color = (0xFF & this.data[(this.pos++)]) << 16 | (0xFF & this.data[(this.pos++)]) << 8 | 0xFF & this.data[(this.pos++)] | (0xFF & this.data[(this.pos++)]) << 24;

    return color;
  }

  /**
   * A 5-bit width (0 to 31) is followed by four signed fields of that width, in the order xMin,
   * xMax, yMin, yMax.
   */
  final Bounds readRect() {
    this.bitCount = 0;
    this.bitBuffer = 0;
    int bits = readBits(5);

    Bounds bounds = new Bounds();
    bounds.xMin = readSignedBits(bits);
    bounds.xMax = readSignedBits(bits);
    bounds.yMin = readSignedBits(bits);
    bounds.yMax = readSignedBits(bits);

    return bounds;
  }

  /**
   * Three groups are read in order: an optional scale pair (a flag bit, then a 5-bit width), an
   * optional pair for m10 and m01, and a translation pair that is always present. A missing scale
   * leaves m00 and m11 at 65536, and a missing second pair leaves them at zero.
   */
  final AffineTransform readMatrix()
  {
    boolean strict = Renderer.strictMode;
    this.bitCount = 0;
    this.bitBuffer = 0;

    AffineTransform matrix = new AffineTransform();

    if (readBits(1) != 0) {
      int bits = readBits(5);
      matrix.m00 = readSignedBits(bits);
      matrix.m11 = readSignedBits(bits);

      if (strict) {
        matrix.m11 = 65536;
        matrix.m00 = 65536;
      }
    } else {
      matrix.m11 = 65536;
      matrix.m00 = 65536;
    }

    if (readBits(1) != 0) {
      int bits = readBits(5);
      matrix.m10 = readSignedBits(bits);
      matrix.m01 = readSignedBits(bits);

      if (strict) {
        matrix.m01 = 0;
        matrix.m10 = 0;
      }
    } else {
      matrix.m01 = 0;
      matrix.m10 = 0;
    }
    int bits = readBits(5);
    matrix.translateX = readSignedBits(bits);
    matrix.translateY = readSignedBits(bits);

    return matrix;
  }

  /**
   * The first pass counts bytes up to the zero terminator; then pos rewinds and each byte is
   * copied as a char with the same value, 0 to 255. The terminator is read when count reaches the
   * array length, so pos ends just past it. Example: bytes 41 42 00 give "AB" with pos at start +
   * 3; an immediate 00 gives an empty string.
   */
  final String readString() {
    int count = 0;
    int start = this.pos;
    while ((0xFF & this.data[(this.pos++)]) != 0) {
      count++;
    }
    this.pos = start;

    char[] chars = new char[count];
    count = 0;
    do { char c = (char)(0xFF & this.data[(this.pos++)]);

      if (count == chars.length) {
        return new String(chars);
      }

      chars[(count++)] = c;
    }
    while (true);
  }

  /**
   * After the counting loop, pos is past the terminator and only the count bytes before it are
   * decoded as UTF-8. chars is sized by the byte count, which is enough because every decoded char
   * takes at least one byte.
   */
  final String readUtf8String()
  {
    boolean strict = Renderer.strictMode;
    int count = 0;
    int start = this.pos;

    while ((0xFF & this.data[(this.pos++)]) != 0) {
      count++;
      if (strict)
      {
        break;
      }
    }
    try
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(this.data, start, count);

      InputStreamReader in = new InputStreamReader(bytes, "UTF8");

      char[] chars = new char[count];

      count = 0;
      while (true) {
        // read returns -1 at the end of input, which casts to 65535 and ends the loop.
        char c = (char)in.read();

        if (c != 65535) {
          chars[(count++)] = c;
          if (!strict)
          {
            continue;
          }
        }
        return new String(chars, 0, count);
      }
    }
    catch (Exception e) {
      // Any decoding failure yields null instead of an exception, so callers have to handle null.
      return null;
    }
  }
}
