public class UndefinedValue
extends ScriptObject
{
    ScriptObject getClassPrototype()
    {
        // Gives ExpressionOps.NULL, the same object used as the prototype.
        return ExpressionOps.NULL;
    }

    UndefinedValue()
    {
        this.kind = 0;
        this.prototype = ExpressionOps.NULL;
    }

    public boolean isTruthy()
    {
        return false;
    }

    public String toString()
    {
        return "undefined";
    }

    String getTypeName()
    {
        return "undefined";
    }

    /**
     * Returns itself for every hint.
     */
    ScriptObject toTypedValue(int hint)
    {
        return this;
    }
}
