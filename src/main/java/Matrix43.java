/**
 * Holds a 4x3 affine transform that scripts can use. The 3x3 block m00..m22 is the linear part and
 * m30..m32 is the translation; points are treated as row vectors, so transformPoint computes p
 * times the block plus the translation. Constructors build the identity, a copy, or a
 * translate-plus-rotation matrix from degrees. setTranslation, setRotationDegrees, translate and
 * rotate change the matrix in place and call markWrite, while multiply and invert return new
 * matrices. Scripts read single elements through lookupNative and write them through
 * validateWrite, using names such as m21.
 */
class Matrix43
extends ScriptObject
{
    /**
     * Rows 0 to 2 form the linear part, and each row is what the matching x, y or z input
     * component contributes to the output.
     */
    float m00;
    float m01;
    float m02;
    float m10;
    float m11;
    float m12;
    float m20;
    float m21;
    float m22;
    /**
     * Row 3 is the translation, added after the linear part.
     */
    float m30;
    float m31;
    float m32;
    
    /**
     * Always returns the one shared IDENTITY instance, so changing that object changes it for
     * every caller of getClassPrototype.
     */
    ScriptObject getClassPrototype()
    {
        return Matrix43.IDENTITY;
    }

    /**
     * Created by the no-argument constructor, so it holds identity values until something writes
     * to it.
     */
    static Matrix43 IDENTITY=new Matrix43();

    public Matrix43(final float m00,
                    final float m01,
                    final float m02,
                    final float m10,
                    final float m11,
                    final float m12,
                    final float m20,
                    final float m21,
                    final float m22,
                    final float m30,
                    final float m31,
                    final float m32)
    {
        this.kind = 12;
        // setElements stores the twelve values without calling markWrite, unlike the in-place
        // setters below.
        this.setElements( m00 , m01 , m02 , m10 , m11 , m12 , m20 , m21 , m22 , m30 , m31 , m32);
    }
    
    public Matrix43()
    {
        // Identity: ones on the diagonal of the 3x3 block and zero translation.
        this( 1 , 0 , 0 , 0 , 1 , 0 , 0 , 0 , 1 , 0 , 0 , 0);
    }

    public Matrix43(final Matrix43 matrix)
    {
        this.kind = 12;
        // A null source leaves all twelve fields at Java's default 0, giving an all-zero matrix
        // rather than the identity.
        if(matrix == null )
        {
            return;
        }
        this.setElements( matrix.m00 , matrix.m01 , matrix.m02 , matrix.m10 , matrix.m11 , matrix.m12 , matrix.m20 , matrix.m21 , matrix.m22 , matrix.m30 , matrix.m31 , matrix.m32);
    }

    public Matrix43(final float x_offset,
                    final float y_offset,
                    final float z_offset,
                    final float x_degrees,
                    final float y_degrees,
                    final float z_degrees)
    {
        this.kind = 12;
        // The two calls write separate fields (translation, then the 3x3 block), so their order
        // does not change the result; markWrite runs twice.
        this.setTranslation( x_offset , y_offset , z_offset);
        this.setRotationDegrees( x_degrees , y_degrees , z_degrees);
    }

    void setElements(final float m00,
                     final float m01,
                     final float m02,
                     final float m10,
                     final float m11,
                     final float m12,
                     final float m20,
                     final float m21,
                     final float m22,
                     final float m30,
                     final float m31,
                     final float m32)
    {
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
        this.m30 = m30;
        this.m31 = m31;
        this.m32 = m32;
    }

    public void setTranslation(final float x,
                             final float y,
                             final float z)
    {
        // Replaces the translation row only, so the 3x3 block keeps any rotation.
        this.m30 = x;
        this.m31 = y;
        this.m32 = z;
        this.markWrite();
    }
    
    public void setRotationDegrees(float x_degrees,
            float y_degrees,
            float z_degrees)
    {
        // Degrees to radians: 180 gives 3.1415927.
        x_degrees *= 0.017453292f;
        y_degrees *= 0.017453292f;
        z_degrees *= 0.017453292f;
        final float x_sin=(float)Math.sin(x_degrees);
        final float y_sin=(float)Math.sin(y_degrees);
        final float z_sin=(float)Math.sin(z_degrees);
        final float x_cos=(float)Math.cos(x_degrees);
        final float y_cos=(float)Math.cos(y_degrees);
        final float z_cos=(float)Math.cos(z_degrees);
        // The whole 3x3 block is rebuilt from the three angles, replacing any previous values.
        // Example with only z = 90: m00 0, m01 1, m10 -1 and m11 0, up to float rounding of the
        // cosine, so transformPoint sends (1, 0, 0) to (0, 1, 0).
        this.m00=y_cos*z_cos;
        this.m01=y_cos*z_sin;
        this.m02=-y_sin;
        this.m10=x_sin*y_sin*z_cos-x_cos*z_sin;
        this.m11=x_sin*y_sin*z_sin+x_cos*z_cos;
        this.m12=x_sin*y_cos;
        this.m20=x_cos*y_sin*z_cos+x_sin*z_sin;
        this.m21=x_cos*y_sin*z_sin-x_sin*z_cos;
        this.m22=x_cos*y_cos;
        this.markWrite();
    }

    public void translate(final float x_offset,
                         final float y_offset,
                         final float z_offset)
    {
        // The offsets are added directly to the translation row without passing through the 3x3
        // block, so a rotated matrix still moves along the raw x, y and z axes.
        this.m30 += x_offset;
        this.m31 += y_offset;
        this.m32 += z_offset;
        this.markWrite();
    }

    public void rotate(final float x_degrees,
                      final float y_degrees,
                      final float z_degrees)
    {
        // A temporary matrix with zero translation supplies the 3x3 rotation for the given
        // degrees.
        final Matrix43 rotation=new Matrix43( 0 , 0 , 0 , x_degrees , y_degrees , z_degrees);
        final Matrix43 product=new Matrix43();
        // The product is the rotation times this, on the 3x3 block only, so for row vectors the
        // new rotation acts on points before the existing linear part. The translation row
        // m30..m32 is left unchanged. Rotating the identity by z = 90 gives the same block as
        // setRotationDegrees(0, 0, 90).
        product.m00 = rotation.m00 * this.m00 + rotation.m01 * this.m10 + rotation.m02 * this.m20;
        product.m01 = rotation.m00 * this.m01 + rotation.m01 * this.m11 + rotation.m02 * this.m21;
        product.m02 = rotation.m00 * this.m02 + rotation.m01 * this.m12 + rotation.m02 * this.m22;
        product.m10 = rotation.m10 * this.m00 + rotation.m11 * this.m10 + rotation.m12 * this.m20;
        product.m11 = rotation.m10 * this.m01 + rotation.m11 * this.m11 + rotation.m12 * this.m21;
        product.m12 = rotation.m10 * this.m02 + rotation.m11 * this.m12 + rotation.m12 * this.m22;
        product.m20 = rotation.m20 * this.m00 + rotation.m21 * this.m10 + rotation.m22 * this.m20;
        product.m21 = rotation.m20 * this.m01 + rotation.m21 * this.m11 + rotation.m22 * this.m21;
        product.m22 = rotation.m20 * this.m02 + rotation.m21 * this.m12 + rotation.m22 * this.m22;
        // Results are held in product and copied afterwards because every element is computed from
        // the old values of this.
        this.m00 = product.m00;
        this.m01 = product.m01;
        this.m02 = product.m02;
        this.m10 = product.m10;
        this.m11 = product.m11;
        this.m12 = product.m12;
        this.m20 = product.m20;
        this.m21 = product.m21;
        this.m22 = product.m22;
        this.markWrite();
    }

    public EventList transformPoint(final EventList in)
    {
        // Returns a new EventList and leaves the input unchanged. Example with an identity block
        // and m30 = 5: (1, 2, 3) maps to (6, 2, 3).
        final EventList out=new EventList();
        out.x = in.x * this.m00 + in.y * this.m10 + in.z * this.m20 + this.m30;
        out.y = in.x * this.m01 + in.y * this.m11 + in.z * this.m21 + this.m31;
        out.z = in.x * this.m02 + in.y * this.m12 + in.z * this.m22 + this.m32;
        return out;
    }

    public Matrix43 invert()
    {
        final Matrix43 out=new Matrix43();
        // Determinant of the 3x3 block, expanded along row 0. Only an exact 0 returns null, so a
        // nearly singular matrix still yields very large entries.
        final float det = this.m00 * (this.m11 * this.m22 - this.m12 * this.m21) - this.m01 * (this.m10 * this.m22 - this.m12 * this.m20) + this.m02 * (this.m10 * this.m21 - this.m11 * this.m20);
        if(det == 0 )
        {
            return null;
        }
        // Each entry of the inverse block is a cofactor divided by the determinant, transposed
        // into place.
        out.m00 = (this.m11 * this.m22 - this.m12 * this.m21) / det;
        out.m01 = (this.m02 * this.m21 - this.m01 * this.m22) / det;
        out.m02 = (this.m01 * this.m12 - this.m02 * this.m11) / det;
        out.m10 = (this.m12 * this.m20 - this.m10 * this.m22) / det;
        out.m11 = (this.m00 * this.m22 - this.m02 * this.m20) / det;
        out.m12 = (this.m02 * this.m10 - this.m00 * this.m12) / det;
        out.m20 = (this.m10 * this.m21 - this.m11 * this.m20) / det;
        out.m21 = (this.m01 * this.m20 - this.m00 * this.m21) / det;
        out.m22 = (this.m00 * this.m11 - this.m01 * this.m10) / det;
        // The inverse translation is minus the old translation times the inverse block. Example
        // for a pure translation (5, 0, 0): det is 1 and out.m30 is 5 * (0 - 1) = -5, with m31 and
        // m32 at 0.
        out.m30 = (this.m30 * (this.m12 * this.m21 - this.m11 * this.m22) + this.m31 * (this.m10 * this.m22 - this.m20 * this.m12) + this.m32 * (this.m20 * this.m11 - this.m10 * this.m21)) / det;
        out.m31 = (this.m30 * (this.m01 * this.m22 - this.m21 * this.m02) + this.m31 * (this.m20 * this.m02 - this.m00 * this.m22) + this.m32 * (this.m00 * this.m21 - this.m20 * this.m01)) / det;
        out.m32 = (this.m30 * (this.m11 * this.m02 - this.m01 * this.m12) + this.m31 * (this.m00 * this.m12 - this.m10 * this.m02) + this.m32 * (this.m10 * this.m01 - this.m00 * this.m11)) / det;
        return out;
    }

    public Matrix43 multiply(final Matrix43 m)
    {
        final boolean initialStrictMode=Renderer.strictMode;
        // Computes this followed by m for row vectors: transformPoint of the result equals
        // applying this to the point, then m.
        final Matrix43 out=new Matrix43();
        out.m00 = this.m00 * m.m00 + this.m01 * m.m10 + this.m02 * m.m20;
        out.m01 = this.m00 * m.m01 + this.m01 * m.m11 + this.m02 * m.m21;
        out.m02 = this.m00 * m.m02 + this.m01 * m.m12 + this.m02 * m.m22;
        out.m10 = this.m10 * m.m00 + this.m11 * m.m10 + this.m12 * m.m20;
        out.m11 = this.m10 * m.m01 + this.m11 * m.m11 + this.m12 * m.m21;
        out.m12 = this.m10 * m.m02 + this.m11 * m.m12 + this.m12 * m.m22;
        out.m20 = this.m20 * m.m00 + this.m21 * m.m10 + this.m22 * m.m20;
        out.m21 = this.m20 * m.m01 + this.m21 * m.m11 + this.m22 * m.m21;
        out.m22 = this.m20 * m.m02 + this.m21 * m.m12 + this.m22 * m.m22;
        // This matrix's translation is carried through m's 3x3 block, then m's translation is
        // added. Example: if this is a pure translation (1, 0, 0) and m a z = 90 rotation,
        // out.m30..m32 becomes (0, 1, 0).
        out.m30 = this.m30 * m.m00 + this.m31 * m.m10 + this.m32 * m.m20 + m.m30;
        out.m31 = this.m30 * m.m01 + this.m31 * m.m11 + this.m32 * m.m21 + m.m31;
        out.m32 = this.m30 * m.m02 + this.m31 * m.m12 + this.m32 * m.m22 + m.m32;
        // When ScriptObject.nextId is non-zero, this call also sets the shared Renderer.strictMode
        // to the opposite of its value at entry. That changes the branches later taken by every
        // method that reads the flag.
        if(ScriptObject.nextId != 0)
        {
            Renderer.strictMode = !initialStrictMode;
        }
        return out;
    }

    public String toString()
    {
        // Lists the twelve elements in row order, from m00 first to m32 last.
        return "(" + this.m00 + ", " + this.m01 + ", " + this.m02 + ", " + this.m10 + ", " + this.m11 + ", " + this.m12 + ", " + this.m20 + ", " + this.m21 + ", " + this.m22 + ", " + this.m30 + ", " + this.m31 + ", " + this.m32 + ")";
    }

    boolean validateWrite(final String name,
                          final ScriptObject value)
    {
        final boolean initialStrictMode=Renderer.strictMode;
        // Names m00 to m32 are converted with toFloat and stored, and outside strict mode those
        // calls return false. Any other name returns true with nothing written, so writing x
        // leaves the matrix unchanged.
        if(name.equals("m00"))
        {
            this.m00 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m01"))
        {
            this.m01 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m02"))
        {
            this.m02 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m10"))
        {
            this.m10 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m11"))
        {
            this.m11 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m12"))
        {
            this.m12 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m20"))
        {
            this.m20 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m21"))
        {
            this.m21 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m22"))
        {
            this.m22 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m30"))
        {
            this.m30 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m31"))
        {
            this.m31 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        if(name.equals("m32"))
        {
            this.m32 = value.toFloat();
            if(! initialStrictMode)
            {
                return false;
            }
        }
        return true;
    }

    ScriptObject lookupNative(final String key)
    {
        // Only three-character keys that start with m are examined: the second character picks row
        // 0 to 3 and the third picks column 0 to 2. Each hit returns a new NumberValue built from
        // that element. Anything else, such as m33 or m3, returns null.
        if(key.length() == 3 && key.charAt(0) == 'm')
        {
            final char row=key.charAt( 1);
            final char column=key.charAt( 2);
            if(row == '3' )
            {
                if(column == '0' )
                {
                    return new NumberValue(this.m30 );
                }
                else if(column == '1' )
                {
                    return new NumberValue(this.m31 );
                }
                else if(column == '2' )
                {
                    return new NumberValue(this.m32 );
                }
            }
            else if(row == '0' )
            {
                if(column == '0' )
                {
                    return new NumberValue(this.m00 );
                }
                else if(column == '1' )
                {
                    return new NumberValue(this.m01 );
                }
                else if(column == '2' )
                {
                    return new NumberValue(this.m02 );
                }
            }
            else if(row == '1' )
            {
                if(column == '0' )
                {
                    return new NumberValue(this.m10 );
                }
                else if(column == '1' )
                {
                    return new NumberValue(this.m11 );
                }
                else if(column == '2' )
                {
                    return new NumberValue(this.m12 );
                }
            }
            else if(row == '2' )
            {
                if(column == '0' )
                {
                    return new NumberValue(this.m20 );
                }
                else if(column == '1' )
                {
                    return new NumberValue(this.m21 );
                }
                else if(column == '2' )
                {
                    return new NumberValue(this.m22 );
                }
            }
        }
        return null;
    }
}
