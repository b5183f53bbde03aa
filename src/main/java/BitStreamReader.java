import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Reads little-endian integers and MSB-first bit fields from data, starting at pos. Bit reads keep
 * unread bits in bitBuffer, but byte reads use pos directly, so they resume at the byte after a
 * partly consumed one.
 */
class BitStreamReader
{
  byte data[];
  int pos;
  int pad;
  int bitBuffer;
  int bitCount;

  /**
   * Leaves bitBuffer and bitCount untouched, so call resetBits before bit reads on the new array.
   */
  final void setData(byte[] paramArrayOfByte, int paramInt)
  {
    this.data = paramArrayOfByte;
    this.pos = paramInt;
  }

  final void resetBits()
  {
    this.bitCount = 0;
    this.bitBuffer = 0;
  }

  /**
   * Returns the next paramInt bits, most significant first, as an unsigned value. When the buffer
   * runs short it pulls in whole bytes, so widths above 8 work too. Running past the end of data
   * throws ArrayIndexOutOfBoundsException.
   */
  final int readBits(int paramInt)
  {
    boolean bool = Renderer.strictMode;
    int i = 0;
    int j;
    do
    {
      j = paramInt - this.bitCount;

      if (j <= 0)
        break;
      // Moves the remaining buffered bits up into the top of the result. The low j bits are filled
      // from the next byte.
      i |= this.bitBuffer << j;
      paramInt -= this.bitCount;
      this.bitBuffer = (0xFF & this.data[(this.pos++)]);
      this.bitCount = 8;
      if (bool)
        return i;
    }
    while (!bool);

    // j is zero or negative here, so this shifts right by bitCount - paramInt and keeps only the
    // top paramInt buffered bits. Example: buffer 0b10110 (5 bits), read 3 gives 0b101.
    i |= this.bitBuffer >>> -j;
    this.bitCount -= paramInt;
    // Clears the bits just consumed. In the example above, 2 bits remain and the mask 0b11 leaves
    // the buffer at 0b10.
    this.bitBuffer &= 255 >>> 8 - this.bitCount;

    return i;
  }
  final int readSignedBits(int paramInt) {
    int i = readBits(paramInt);

    // Sign-extends from bit paramInt-1. Example: a 4-bit field 0b1110 (14) becomes -2.
    if ((i & 1 << paramInt - 1) != 0) {
      i |= -1 << paramInt;
    }
    return i;
  }
  final int readU8() {
    return 0xFF & this.data[(this.pos++)];
  }

  final int readU16() {
    int i = 0xFF & this.data[this.pos] | (0xFF & this.data[(this.pos + 1)]) << 8;

    this.pos += 2;

    return i;
  }

  final int readS16() {
    int i = readU16();

    // Sign-extends the 16-bit value, so 0xFFFF becomes -1.
    if ((i & 0x8000) != 0) {
      i |= -65536;
    }
    return i;
  }

  final int readInt32()
  {
    int i = 0xFF & this.data[this.pos] | (0xFF & this.data[(this.pos + 1)]) << 8 | (0xFF & this.data[(this.pos + 2)]) << 16 | (0xFF & this.data[(this.pos + 3)]) << 24;

    this.pos += 4;

    return i;
  }

  // the high word is stored first, the low word second
  final long readInt64()
  {
    // The mask keeps the low word unsigned. Without it, a low word with its top bit set would be
    // sign-extended and subtract 2^32 from the sum.
    long l1 = (0xFF & this.data[(this.pos + 4)] | (0xFF & this.data[(this.pos + 5)]) << 8 | (0xFF & this.data[(this.pos + 6)]) << 16 | (0xFF & this.data[(this.pos + 7)]) << 24) & 0xFFFFFFFFL;

    long l2 = 0xFF & this.data[(this.pos + 0)] | (0xFF & this.data[(this.pos + 1)]) << 8 | (0xFF & this.data[(this.pos + 2)]) << 16 | (0xFF & this.data[(this.pos + 3)]) << 24;
    this.pos += 8;

    return l1 + (l2 << 32);
  }

  final float readFloat() {
    return Float.intBitsToFloat(readInt32());
  }

  final double readDouble() {
    // Uses the same word order as readInt64, high word first.
    return Double.longBitsToDouble(readInt64());
  }

  void readColorTransform(ColorTransform paramColorTransform)
  {
    // Fields start on a fresh bit boundary. Any bits left from an earlier field are dropped.
    this.bitCount = 0;
    this.bitBuffer = 0;
    // Bit 0 of mode means the four scales are present, bit 1 means the four offsets are present.
    // All present fields share the 4-bit width read next.
    paramColorTransform.mode = readBits(2);
    int i = readBits(4);

    scales:
    {
      if ((paramColorTransform.mode & 0x1) != 0) {
        paramColorTransform.redScale = readSignedBits(i);
        paramColorTransform.greenScale = readSignedBits(i);
        paramColorTransform.blueScale = readSignedBits(i);
        paramColorTransform.alphaScale = readSignedBits(i);

        if (!Renderer.strictMode) break scales;
      }
      // Default scales used when mode bit 0 is clear.
      paramColorTransform.alphaScale = 256;
      paramColorTransform.blueScale = 256;
      paramColorTransform.greenScale = 256;
      paramColorTransform.redScale = 256;
    }

    if ((paramColorTransform.mode & 0x2) != 0) {
      paramColorTransform.redOffset = readSignedBits(i);
      paramColorTransform.greenOffset = readSignedBits(i);
      paramColorTransform.blueOffset = readSignedBits(i);
      paramColorTransform.alphaOffset = readSignedBits(i);
    } else {
      paramColorTransform.alphaOffset = 0;
      paramColorTransform.blueOffset = 0;
      paramColorTransform.greenOffset = 0;
      paramColorTransform.redOffset = 0;
    }
  }

  final int readColor(int paramInt) {
    int i;
    // Below 3, three bytes are read as R, G, B and alpha is forced to 0xFF. Otherwise four bytes
    // R, G, B, A are read. Either way the result is packed as ARGB, e.g. bytes 10 20 30 give
    // 0xFF0A141E.
    if (paramInt < 3)
    {
      i = 0xFF000000 | (0xFF & this.data[(this.pos++)]) << 16 | (0xFF & this.data[(this.pos++)]) << 8 | 0xFF & this.data[(this.pos++)];

      if (!Renderer.strictMode)
        return i;
    }
    i = (0xFF & this.data[(this.pos++)]) << 16 | (0xFF & this.data[(this.pos++)]) << 8 | 0xFF & this.data[(this.pos++)] | (0xFF & this.data[(this.pos++)]) << 24;

    return i;
  }

  final Bounds readRect() {
    this.bitCount = 0;
    this.bitBuffer = 0;
    // One 5-bit width covers all four fields, which are read in the order xMin, xMax, yMin, yMax.
    int i = readBits(5);

    Bounds localBounds = new Bounds();
    localBounds.xMin = readSignedBits(i);
    localBounds.xMax = readSignedBits(i);
    localBounds.yMin = readSignedBits(i);
    localBounds.yMax = readSignedBits(i);

    return localBounds;
  }

  final AffineTransform readMatrix()
  {
    boolean bool = Renderer.strictMode;
    this.bitCount = 0;
    this.bitBuffer = 0;

    AffineTransform localAffineTransform = new AffineTransform();

    // A set flag bit means a 5-bit width and two scale values follow. A clear bit means the
    // default 65536 is used for m00 and m11.
    if (readBits(1) != 0) {
      int i = readBits(5);
      localAffineTransform.m00 = readSignedBits(i);
      localAffineTransform.m11 = readSignedBits(i);

      if (bool) {
        localAffineTransform.m11 = 65536;
        localAffineTransform.m00 = 65536;
      }
    } else {
      localAffineTransform.m11 = 65536;
      localAffineTransform.m00 = 65536;
    }

    if (readBits(1) != 0) {
      int j = readBits(5);
      // m10 comes before m01 in the stream.
      localAffineTransform.m10 = readSignedBits(j);
      localAffineTransform.m01 = readSignedBits(j);

      if (bool) {
        localAffineTransform.m01 = 0;
        localAffineTransform.m10 = 0;
      }
    } else {
      localAffineTransform.m01 = 0;
      localAffineTransform.m10 = 0;
    }
    // Translation has no flag bit and is always present.
    int k = readBits(5);
    localAffineTransform.translateX = readSignedBits(k);
    localAffineTransform.translateY = readSignedBits(k);

    return localAffineTransform;
  }

  /**
   * Reads a zero-terminated string, one char per byte (0-255). The first pass counts the bytes,
   * the second copies them. pos ends just past the terminator, and an empty string still consumes
   * one byte. A missing terminator runs off the array and throws.
   */
  final String readString() {
    int i = 0;
    int j = this.pos;
    while ((char)(0xFF & this.data[(this.pos++)]) != 0) {
      i++;
    }
    this.pos = j;

    char[] arrayOfChar = new char[i];
    i = 0;
    do { char c = (char)(0xFF & this.data[(this.pos++)]);

      // This check runs after the terminator byte has been read, which is what consumes it.
      if (i == arrayOfChar.length) {
        return new String(arrayOfChar);
      }

      arrayOfChar[(i++)] = c;
    }
    while (true);
  }

  /**
   * Decodes the zero-terminated bytes as UTF-8. UTF-8 never yields more chars than bytes, so a
   * char array sized to the byte count is enough. pos ends past the terminator. Any decoding
   * failure returns null.
   */
  final String readUtf8String()
  {
    boolean bool = Renderer.strictMode;
    int i = 0;
    int j = this.pos;

    while ((char)(0xFF & this.data[(this.pos++)]) != 0) {
      i++;
      if (bool)
      {
        break;
      }
    }
    try
    {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(this.data, j, i);

      InputStreamReader localInputStreamReader = new InputStreamReader(localByteArrayInputStream, "UTF8");

      char[] arrayOfChar = new char[i];

      i = 0;
      while (true) {
        char c = (char)localInputStreamReader.read();

        // read() returns -1 at the end of the stream, and the cast to char turns it into 65535.
        if (c != 65535) {
          arrayOfChar[(i++)] = c;
          if (!bool)
          {
            continue;
          }
        }
        return new String(arrayOfChar, 0, i);
      }
    }
    catch (Exception localException) {
      return null;
    }
  }
}
