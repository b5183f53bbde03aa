public class NullValue
extends ScriptObject
{
    NullValue()
    {
        this.kind = 1;
    }

    public boolean isTruthy()
    {
        return false;
    }

    public String toString()
    {
        return "null";
    }

    /**
     * Unlike the other values here, getNil returns null.
     */
    ScriptObject getNil()
    {
        return null;
    }

    /**
     * Returns itself for every typecode.
     */
    ScriptObject toTypedValue(int typecode)
    {
        return this;
    }
}
