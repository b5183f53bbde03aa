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
     * Unlike the other values here, getClassPrototype returns null.
     */
    ScriptObject getClassPrototype()
    {
        return null;
    }

    /**
     * Returns itself for every hint.
     */
    ScriptObject toTypedValue(int hint)
    {
        return this;
    }
}
