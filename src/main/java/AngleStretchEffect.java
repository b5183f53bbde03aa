/**
 * Rewrites the per-corner texture coordinates of each triangle into texture pixel positions.
 * setAttribute stores three settings from named options, and draw reads them for every strip of
 * the stripper's uv set. Along the way u may be mirrored to 1 - u, both axes may be stretched to
 * the bounding box of all corners, and the result may be rotated about the centre. It is then
 * scaled by the texture size and clamped inside it. When stretching, draw first makes one pass
 * over all strips to find the box, then a second pass writes texCoords.
 */
public class AngleStretchEffect
extends Modifier2
{
    /**
     * Held in radians, because setAttribute converts from degrees, so 90 becomes about 1.5708. A
     * value of zero skips the rotation step in draw.
     */
    private float rotationAngle;
    /**
     * When set, draw uses 1 - u in place of u in both passes, so the bounding box and the output
     * see the same mirrored value.
     */
    private boolean reverse=false;
    /**
     * When set, draw maps the smallest u and v over all corners to 0 and the largest to 1.
     */
    private boolean stretchToFit=false;


    /**
     * perCorner is assigned after super.attach, so it ends up true whatever the superclass attach
     * leaves in it.
     */
    synchronized void attach(final Renderer2 parent)
    {
        super.attach(parent);
        this.perCorner = true;
    }


    synchronized boolean setAttribute(final String option,
                                      final float value,
                                      final String label,
                                      final Object ref)
    {
        final boolean initialStrictMode=Renderer.strictMode;
        if(option.equals( "rotationAngle" ))
        {
            // Degrees to radians: 45 gives 0.7853982.
            this.rotationAngle = value * 3.1415927f / 180.0f;
            if(! initialStrictMode)
            {
                return true;
            }
        }
        if(option.equals( "reverse" ))
        {
            // The value is truncated first, so 0.7 counts as 0 and clears the flag. Any value that
            // truncates to non-zero, such as -1 or 2, sets it.
            if((int)value == 0)
            {
                this.reverse = false;
                if(! initialStrictMode)
                {
                    return true;
                }
            }
            this.reverse = true;
            if(! initialStrictMode)
            {
                return true;
            }
        }
        if(option.equals( "stretchToFit" ))
        {
            // Only values that truncate to exactly 1 turn stretching on: 1.9 enables it, while 0
            // and 2 both disable it.
            if((int)value == 1)
            {
                this.stretchToFit = true;
                if(! initialStrictMode)
                {
                    return true;
                }
            }
            this.stretchToFit = false;
            if(! initialStrictMode)
            {
                return true;
            }
        }
        // Names not handled above are passed to the superclass, and in strict mode the handled
        // ones are passed on as well.
        return super.setAttribute(option , value , label , ref);
    }


    /**
     * Each strip holds three corners: uvs[0..2] are u and uvs[3..5] are v. The strip
     * writes six floats, u,v per corner, starting at strip * 6.
     */
    void draw(final SceneNode2 sceneNode,
              final TriangleStripper stripper,
              final float[] texCoords,
              final MipmapTexture mipmapTexture)
    {
        final boolean initialStrictMode=Renderer.strictMode;
        final NamedMeshPart uvSet=stripper.uvSet;
        // Without a uv set draw returns before writing anything, leaving texCoords as the caller
        // supplied it.
        if(uvSet == null )
        {
            return;
        }
        // Sine and cosine are computed once per call and shared by every corner.
        final float sin=(float)Math.sin( this.rotationAngle);
        final float cos=(float)Math.cos( this.rotationAngle);
        float rangeU=1.0f;
        float rangeV=1.0f;
        // These sentinels start the min and max search and assume the coordinates lie well inside
        // plus or minus 999999. Without stretching, the min and range values are never read.
        float minU=999999.0f;
        float minV=999999.0f;
        if(this.stretchToFit)
        {
            // Find the bounding box of the coordinates so they can be scaled to 0..1.
            float maxU=-999999.0f;
            float maxV=-999999.0f;
            int strip=0;
            // Each strip index is compared with triangleCount before its uvs are read, so a count
            // of zero scans nothing.
            boolean checkStrip=!initialStrictMode;
            scan: while(true)
            {
                if(! checkStrip)
                {
                    final float[] uvs=uvSet.uvs[ strip];
                    int corner=0;
                    boolean checkCorner=!initialStrictMode;
                    while(true)
                    {
                        if(checkCorner)
                        {
                            if(corner >= 3)
                            {
                                ++strip;
                                checkStrip = true;
                                continue scan;
                            }
                            checkCorner = false;
                            continue;
                        }
                        float u;
                        if(this.reverse)
                        {
                            u = 1.0f - uvs[ corner];
                            if(initialStrictMode)
                            {
                                u = uvs[ corner];
                            }
                        }
                        else
                        {
                            u = uvs[ corner];
                        }
                        // The v of the same corner sits three entries after its u in the strip's
                        // array.
                        final float v=uvs[ corner + 3];
                        if(u < minU)
                        {
                            minU = u;
                        }
                        if(u > maxU)
                        {
                            maxU = u;
                        }
                        if(v < minV)
                        {
                            minV = v;
                        }
                        if(v > maxV)
                        {
                            maxV = v;
                        }
                        ++corner;
                        checkCorner = true;
                    }
                }
                if(strip >= stripper.triangleCount)
                {
                    // Example: u values between 0.2 and 0.6 give minU 0.2 and rangeU 0.4, so in
                    // the second pass a u of 0.4 becomes 0.5.
                    rangeU = maxU - minU;
                    rangeV = maxV - minV;
                    break;
                }
                checkStrip = false;
            }
        }
        // These sizes turn coordinates in the 0..1 range into pixel positions.
        final int width=mipmapTexture.width3;
        final int height=mipmapTexture.height3;
        int strip=0;
        boolean checkStrip=!initialStrictMode;
        while(true)
        {
            if(checkStrip)
            {
                if(strip >= stripper.triangleCount)
                {
                    return;
                }
                checkStrip = false;
                continue;
            }
            final float[] uvs=uvSet.uvs[ strip];
            // Each strip takes six floats, so strip 2 starts writing at index 12.
            int out=strip * 3 * 2;
            int corner=0;
            boolean checkCorner=!initialStrictMode;
            while(true)
            {
                if(checkCorner)
                {
                    if(corner >= 3)
                    {
                        ++strip;
                        checkStrip = true;
                        break;
                    }
                    checkCorner = false;
                    continue;
                }
                float u;
                if(this.reverse)
                {
                    u = 1.0f - uvs[ corner];
                    if(initialStrictMode)
                    {
                        u = uvs[ corner];
                    }
                }
                else
                {
                    u = uvs[ corner];
                }
                float v=uvs[ corner + 3];
                if(this.stretchToFit)
                {
                    u = (u - minU) / rangeU;
                    v = (v - minV) / rangeV;
                }
                if(this.rotationAngle != 0.0f)
                {
                    // Rotate around the texture centre (0.5, 0.5).
                    final float rotatedU=u * cos - v * sin;
                    final float rotatedV=u * sin + v * cos;
                    // The added term shifts the result so that (0.5, 0.5) maps to itself. Example
                    // at 90 degrees, with cos 0 and sin 1: corner (1, 0.5) rotates to (-0.5, 1),
                    // and adding the offsets 1 and 0 makes it (0.5, 1).
                    u = rotatedU + (0.5f - (0.5f * cos - 0.5f * sin));
                    v = rotatedV + (0.5f - (0.5f * sin + 0.5f * cos));
                }
                float x=u * width;
                float y=v * height;
                // x is kept within 0 to width - 0.05. With width 256, a u of 1.0 gives 256, which
                // is clamped to 255.95 so the value stays strictly below width.
                if(x < 0.0f )
                {
                    x = 0.0f;
                }
                if(x > width - 0.05f)
                {
                    x = width - 0.05f;
                }
                texCoords[ out] = x;
                if(y < 0.0f )
                {
                    y = 0.0f;
                }
                // y is clamped the same way, into the range 0 to height - 0.05.
                if(y >= height - 0.05f)
                {
                    y = height - 0.05f;
                }
                texCoords[ out + 1] = y;
                out += 2;
                ++corner;
                checkCorner = true;
            }
        }
    }
}
