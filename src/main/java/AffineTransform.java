/*
 * Holds a 2D affine transform in 16.16 fixed point and applies it to java.awt.Point values,
 * rectangles and lengths. The six integer fields form the matrix. The rotation, scaleX and scaleY
 * floats are another view of it: setRotation, setScaleX and setScaleY build the matrix from them,
 * and setParams refreshes them through decompose. Transforms are combined with multiply, inverted
 * with invert, or built by fitRect to map one Bounds onto another, and Renderer.strictMode
 * switches invert and fitRect to other paths. The two hypot helpers measure vector lengths for
 * approximateLength.
 */
import java.awt.Point;

class AffineTransform {

   /**
    * Matrix entries in 16.16 fixed point (65536 is 1.0). A point maps to x' = m00*x + m01*y +
    * translateX and y' = m10*x + m11*y + translateY, with translations in plain integer units.
    */
   int m00;
   int m10;
   int m01;
   int m11;
   int translateX;
   int translateY;
   /**
    * Angle in degrees and axis scales, which setRotation, setScaleX and setScaleY combine into the
    * matrix and decompose derives back from it.
    */
   public float rotation;
   public float scaleX;
   public float scaleY;
   // sqrt(1 + t * t) in 2.30 fixed point for t = 0 .. 1 in steps of 1/64
   private static final int[] hypotTable = new int[]{1073741824, 1073872888, 1074265984, 1074920825, 1075836932, 1077013639, 1078450093, 1080145258, 1082097918, 1084306681, 1086769986, 1089486107, 1092453157, 1095669100, 1099131748, 1102838780, 1106787739, 1110976045, 1115401003, 1120059807, 1124949552, 1130067241, 1135409791, 1140974043, 1146756771, 1152754686, 1158964447, 1165382668, 1172005924, 1178830760, 1185853694, 1193071229, 1200479854, 1208076055, 1215856315, 1223817123, 1231954981, 1240266402, 1248747921, 1257396097, 1266207514, 1275178788, 1284306569, 1293587545, 1303018442, 1312596028, 1322317116, 1332178565, 1342177280, 1352310217, 1362574382, 1372966831, 1383484673, 1394125071, 1404885240, 1415762448, 1426754019, 1437857331, 1449069814, 1460388955, 1471812291, 1483337417, 1494961978, 1506683672, 1518500250, 1518500250};

   /**
    * Identity matrix with no translation.
    */
   AffineTransform() {
      this.m00 = 65536;
      this.m11 = 65536;
      this.rotation = 0;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
   }

   /**
    * Copies the six matrix values and rederives rotation and scales from them.
    */
   AffineTransform(AffineTransform other) {
      this.setParams(other.m00, other.m10, other.m01, other.m11, other.translateX, other.translateY);
   }

   /**
    * Sets the matrix and then refreshes rotation and scales, so the float fields match the new
    * entries.
    */
   void setParams(int m00, int m10, int m01, int m11, int translateX, int translateY) {
      this.m00 = m00;
      this.m10 = m10;
      this.m01 = m01;
      this.m11 = m11;
      this.translateX = translateX;
      this.translateY = translateY;
      this.decompose();
   }

   /**
    * Rebuilds the linear part as rotation times the stored scales: the first column is
    * scaleX*(cos, sin) and the second is scaleY*(-sin, cos). Translation is kept. Example: 90
    * degrees at scale 1 gives m00 0, m10 65536, m01 -65536 and m11 0, within float rounding.
    */
   final void setRotation(float degrees) {
      float sin = (float)Math.sin(0.017453292F * degrees);
      float cos = (float)Math.cos(0.017453292F * degrees);
      float fixedScaleX = this.scaleX * 65536.0F;
      float fixedScaleY = this.scaleY * 65536.0F;
      this.m00 = (int)(fixedScaleX * cos);
      this.m10 = (int)(fixedScaleX * sin);
      this.m01 = (int)(-fixedScaleY * sin);
      this.m11 = (int)(fixedScaleY * cos);
      this.rotation = degrees;
   }

   /**
    * Rescales only the first column using the stored rotation, so the second column and the
    * translation stay as they are.
    */
   final void setScaleX(float scale) {
      this.m00 = (int)(Math.cos(this.rotation * 0.017453292F) * scale * 65536.0D);
      this.m10 = (int)(Math.sin(this.rotation * 0.017453292F) * scale * 65536.0D);
      this.scaleX = scale;
   }

   /**
    * Same for the second column, which carries -sin in m01.
    */
   final void setScaleY(float scale) {
      this.m01 = -((int)(Math.sin(this.rotation * 0.017453292F) * scale * 65536.0D));
      this.m11 = (int)(Math.cos(this.rotation * 0.017453292F) * scale * 65536.0D);
      this.scaleY = scale;
   }

   /**
    * Reads the rotation from the direction of the first column and each scale from the length of
    * its column; the long casts keep the squares from overflowing int. Example: m00 = m10 = 65536
    * gives 45 degrees and scaleX about 1.414.
    */
   void decompose() {
      this.rotation = (float)(57.295780181884766D * Math.atan2(this.m10, this.m00));
      this.scaleX = (float)(Math.sqrt((long)this.m00 * this.m00 + (long)this.m10 * this.m10) / 65536.0D);
      this.scaleY = (float)(Math.sqrt((long)this.m01 * this.m01 + (long)this.m11 * this.m11) / 65536.0D);
   }

   /**
    * Sets a pure axis scale from entries already in 16.16 and zeroes the translation; the float
    * rotation and scale fields keep their old values.
    */
   final void setScale(int xScale, int yScale) {
      this.m00 = xScale;
      this.m11 = yScale;
      this.m01 = 0;
      this.m10 = 0;
      this.translateY = 0;
      this.translateX = 0;
   }

   /**
    * Maps src into dst with rounding, because each product gets half a unit (32768) before the
    * 16-bit shift. Example: m00 = 98304 (1.5) and x = 3 give (294912 + 32768) >> 16 = 5. Both
    * coordinates are read before dst is written, so src and dst may be the same Point. The
    * off-diagonal terms are skipped when they are zero.
    */
   final void transform(Point src, Point dst) {
      long x = src.x;
      long y = src.y;
      dst.x = (int)(this.m00 * x + 32768L >> 16) + this.translateX;
      if(this.m01 != 0) {
         dst.x += (int)(this.m01 * y + 32768L >> 16);
      }

      dst.y = (int)(this.m11 * y + 32768L >> 16) + this.translateY;
      if(this.m10 != 0) {
         dst.y += (int)(this.m10 * x + 32768L >> 16);
      }

   }

   /**
    * Same arithmetic as transform, but writes the result back into the given point.
    */
   final void transformInPlace(Point point) {
      long x = point.x;
      long y = point.y;
      point.x = (int)(this.m00 * x + 32768L >> 16) + this.translateX;
      if(this.m01 != 0) {
         point.x += (int)(this.m01 * y + 32768L >> 16);
      }

      point.y = (int)(this.m11 * y + 32768L >> 16) + this.translateY;
      if(this.m10 != 0) {
         point.y += (int)(this.m10 * x + 32768L >> 16);
      }

   }

   /**
    * Applies only the linear part, for direction vectors such as offsets and lengths. invert and
    * approximateLength rely on it leaving the translation out.
    */
   final void transformLinear(Point point) {
      long x = point.x;
      long y = point.y;
      point.x = (int)(this.m00 * x + 32768L >> 16);
      if(this.m01 != 0) {
         point.x += (int)(this.m01 * y + 32768L >> 16);
      }

      point.y = (int)(this.m11 * y + 32768L >> 16);
      if(this.m10 != 0) {
         point.y += (int)(this.m10 * x + 32768L >> 16);
      }

   }

   /**
    * A rect whose xMin is Integer.MIN_VALUE is treated as empty and yields a fresh Bounds.
    * Otherwise the code changes one coordinate at a time to visit the corners (xMin,yMin),
    * (xMax,yMin), (xMax,yMax) and (xMin,yMax). It maps each corner and passes it to include, so a
    * rotated rectangle gets the box around all four corners.
    */
   final Bounds transformRect(Bounds rect) {
      Bounds result = new Bounds();
      if(rect.xMin != Integer.MIN_VALUE) {
         Point corner = new Point(rect.xMin, rect.yMin);
         Point mapped = new Point(0, 0);
         this.transform(corner, mapped);
         result.include(mapped);
         corner.x = rect.xMax;
         this.transform(corner, mapped);
         result.include(mapped);
         corner.y = rect.yMax;
         this.transform(corner, mapped);
         result.include(mapped);
         corner.x = rect.xMin;
         this.transform(corner, mapped);
         result.include(mapped);
      }

      return result;
   }

   /**
    * Estimates how long a length becomes under the linear part by mapping the diagonal (length,
    * length). Example: the identity and 100 give (100,100) and a hypot of 141, and 141 * 46341 >>
    * 16 rounds to 100. Positive inputs never shrink below 1.
    */
   int approximateLength(int length) {
      Point vector = new Point(length, length);
      this.transformLinear(vector);
      // 46341 / 65536 is about 1 / sqrt(2): the mapped diagonal brought back to one axis
      int result = (int)(46341L * accurateHypot(vector.x, vector.y) + 32768L >> 16);
      return length > 0?Math.max(1, result):result;
   }

   /**
    * Returns a new transform that undoes this one.
    */
   final AffineTransform invert() {
      AffineTransform result = new AffineTransform();
      // Axis-aligned case: each reciprocal in 16.16 is 2^32 / m, so m00 = 131072 (2.0) gives 32768
      // (0.5), and the translation is the negated scaled offset. A zero diagonal entry here throws
      // ArithmeticException. In strict mode the general path below recomputes every field.
      if(this.m10 == 0 && this.m01 == 0) {
         result.m00 = (int)(4294967296L / this.m00);
         result.m11 = (int)(4294967296L / this.m11);
         result.translateX = -(int)((long)result.m00 * this.translateX + 32768L >> 16);
         result.translateY = -(int)((long)result.m11 * this.translateY + 32768L >> 16);
         if(!Renderer.strictMode) {
            return result;
         }
      }

      // General case in doubles: the entries are scaled to real numbers (the factor is 1/65536)
      // and the 2x2 matrix is inverted through its determinant. The old translation is then mapped
      // through the new linear part and negated. A non-axis-aligned matrix with a zero determinant
      // leaves the result as the identity.
      double a = this.m00 * 1.52587890625E-5D;
      double b = this.m10 * 1.52587890625E-5D;
      double c = this.m01 * 1.52587890625E-5D;
      double d = this.m11 * 1.52587890625E-5D;
      double det = a * d - b * c;
      if(det != 0.0D) {
         double inverseDet = 1.0D / det;
         result.m00 = (int)(d * inverseDet * 65536.0D);
         result.m10 = -((int)(b * inverseDet * 65536.0D));
         result.m01 = -((int)(c * inverseDet * 65536.0D));
         result.m11 = (int)(a * inverseDet * 65536.0D);
         Point offset = new Point(this.translateX, this.translateY);
         result.transformLinear(offset);
         result.translateX = -offset.x;
         result.translateY = -offset.y;
      }

      return result;
   }

   /**
    * Composes two transforms so that the result maps a point through first and then through
    * second. The linear part is second times first, and the translation is first's translation
    * mapped by second's linear part plus second's translation. Each product is rounded separately.
    * The off-diagonal terms are added only when either input has them.
    */
   static final AffineTransform multiply(AffineTransform first, AffineTransform second) {
      AffineTransform result = new AffineTransform();
      result.m00 = (int)((long)first.m00 * second.m00 + 32768L >> 16);
      result.m11 = (int)((long)first.m11 * second.m11 + 32768L >> 16);
      result.translateX = (int)((long)first.translateX * second.m00 + 32768L >> 16) + second.translateX;
      result.translateY = (int)((long)first.translateY * second.m11 + 32768L >> 16) + second.translateY;
      if(first.m10 != 0 || first.m01 != 0 || second.m10 != 0 || second.m01 != 0) {
         result.m00 += (int)((long)first.m10 * second.m01 + 32768L >> 16);
         result.m11 += (int)((long)first.m01 * second.m10 + 32768L >> 16);
         result.m10 += (int)((long)first.m00 * second.m10 + 32768L >> 16) + (int)((long)first.m10 * second.m11 + 32768L >> 16);
         result.m01 += (int)((long)first.m01 * second.m00 + 32768L >> 16) + (int)((long)first.m11 * second.m01 + 32768L >> 16);
         result.translateX += (int)((long)first.translateY * second.m01 + 32768L >> 16);
         result.translateY += (int)((long)first.translateX * second.m10 + 32768L >> 16);
      }

      return result;
   }

   /**
    * Cheap length estimate: the larger component plus half the smaller. Example: (3, 4) gives 3 +
    * 4 - 1 = 6 against the true 5.
    */
   static final int approxHypot(int a, int b) {
      int ax = a > 0? a : -a;
      int by = b > 0? b : -b;
      int min = Math.min(ax, by);
      min >>= 1;
      return ax + by - min;
   }

   /**
    * Length of (a, b) to table precision. After the swap so that ax <= by, i = ax/by in 16.16
    * (0..65536). Its upper bits pick entry t of the 64 steps, and its low ten bits, widened to 16
    * bits as tf, interpolate linearly to the next entry. The two weighted terms are summed in the
    * table's 2.30 scale, shifted down to 16.16 and multiplied by by. The last table entry repeats
    * the one before, so ax == by (t = 64) can read t + 1.
    */
   static final int accurateHypot(int a, int b) {
      int ax = a > 0? a : -a;
      int by = b > 0? b : -b;
      if(ax > by) {
         int n = ax;
         ax = by;
         by = n;
      }

      // Both inputs are zero.
      if(by == 0) {
         return 0;
      } else {
         // Example: (3, 4) gives i = 49152, t = 48 and tf = 0, so h is 1.25 in 16.16 (81920) and
         // the result is 4 * 1.25 = 5.
         int i = (int)(((long)ax << 16) / by);
         int t = i >> 10;
         int tf = (i & 1023) << 6;
         int h = (int)(32768L + (long)(65536 - tf) * hypotTable[t] >> 16);
         h = (int)(32768L + (long)tf * hypotTable[t + 1] >> 16) + h >> 14;
         h = (int)((long)by * h + 32768L >> 16);
         return h;
      }
   }

   // Low four flag bits pick the scaling (1 = fit, 2 = fill, 3 = fixed 0.2); 0x10/0x20 anchor at the
   // left/right edge and 0x40/0x80 at the top/bottom edge, otherwise the centers are aligned.
   static AffineTransform fitRect(Bounds source, Bounds target, int flags) {
      // Sizes below 16 units are raised to 16, which also keeps the divisions below from using
      // zero or negative widths.
      boolean strict = Renderer.strictMode;
      int sourceWidth = Math.max(source.xMax - source.xMin, 16);
      int sourceHeight = Math.max(source.yMax - source.yMin, 16);
      int targetWidth = Math.max(target.xMax - target.xMin, 16);
      int targetHeight = Math.max(target.yMax - target.yMin, 16);
      AffineTransform result = new AffineTransform();
      // Per-axis scales in 16.16 are target over source, so width 100 onto 200 gives 131072 (2.0).
      // Outside strict mode, fit (1) uses the smaller scale on both axes so that the whole source
      // shows, and fill (2) uses the larger.
      result.m00 = (int)(((long)targetWidth << 16) / sourceWidth);
      result.m11 = (int)(((long)targetHeight << 16) / sourceHeight);
      switch(flags & 15) {
      case 1:
         result.m11 = result.m00 = Math.min(result.m00, result.m11);
         if(!strict) {
            break;
         }
      case 2:
         result.m11 = result.m00 = Math.max(result.m00, result.m11);
         if(!strict) {
            break;
         }
      case 0:
         if(!strict) {
            break;
         }
      case 3:
         result.m11 = 13107;
         result.m00 = 13107;
      }

      // Picks one point on each rect horizontally: the left edge with 0x10, the right edge with
      // 0x20, and otherwise the centers. In strict mode only the centers are used.
      int sourceX;
      int targetX;
      if((flags & 16) != 0 && !strict) {
         sourceX = source.xMin;
         targetX = target.xMin;
      } else if((flags & 32) != 0) {
         sourceX = source.xMax;
         targetX = target.xMax;
         if(strict) {
            sourceX = (source.xMin + source.xMax) / 2;
            targetX = (target.xMin + target.xMax) / 2;
         }
      } else {
         sourceX = (source.xMin + source.xMax) / 2;
         targetX = (target.xMin + target.xMax) / 2;
      }

      // Same choice vertically, with 0x40 for the top and 0x80 for the bottom.
      int sourceY;
      int targetY;
      if((flags & 64) != 0 && !strict) {
         sourceY = source.yMin;
         targetY = target.yMin;
      } else if((flags & 128) != 0) {
         sourceY = source.yMax;
         targetY = target.yMax;
         if(strict) {
            sourceY = (source.yMin + source.yMax) / 2;
            targetY = (target.yMin + target.yMax) / 2;
         }
      } else {
         sourceY = (source.yMin + source.yMax) / 2;
         targetY = (target.yMin + target.yMax) / 2;
      }

      // The translation makes the chosen source point land on the chosen target point. Example:
      // scale 2.0, source center 50 and target center 100 give translateX = 100 - 100 = 0.
      result.translateX = targetX - (int)((long)sourceX * result.m00 + 32768L >> 16);
      result.translateY = targetY - (int)((long)sourceY * result.m11 + 32768L >> 16);
      return result;
   }
}
