/**
 * Exposes a few java.lang.Math functions to scripts as methods of one shared instance, which
 * getClassPrototype returns.
 */
public class MathLib
extends ScriptObject
{
    MathLib()
    {
    }

    /**
     * Works at float precision only, and the result is widened to double.
     */
    public double abs(final float n)
    {
        return Math.abs( n);
    }

    public double sin(final double n)
    {
        return Math.sin( n);
    }

    public double cos(final double n)
    {
        return Math.cos( n);
    }

    public double tan(final double n)
    {
        return Math.tan( n);
    }

    public double sqrt(final double n)
    {
        return Math.sqrt( n);
    }

    public long round(final double n)
    {
        // Halves round up: 2.5 gives 3 and -2.5 gives -2.
        return Math.round( n);
    }

    public double atan(final double n)
    {
        return Math.atan( n);
    }

    public double acos(final double n)
    {
        return Math.acos( n);
    }

    static MathLib INSTANCE=new MathLib();

    ScriptObject getClassPrototype()
    {
        return MathLib.INSTANCE;
    }
}
