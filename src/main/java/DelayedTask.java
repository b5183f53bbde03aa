/**
 * Holds one repeating call on a script object and runs it once enough milliseconds have passed.
 * tick compares the time with lastRun and calls fire, which invokes the named method when a name
 * is set and otherwise calls the bridge function, in both cases with the stored data.
 */
public class DelayedTask
{
    ScriptObject target;
    String name;
    JavaBridgeFunction action;
    ArrayValue data;
    int interval;
    long lastRun;

    DelayedTask(final ScriptObject target,
                final String name,
                final JavaBridgeFunction action,
                final ArrayValue data,
                final int interval)
    {
        this.target = target;
        this.interval = interval;
        this.data = data;
        // Starting from construction time means the first run waits a full interval.
        this.lastRun = System.currentTimeMillis();
        this.name = name;
        this.action = action;
    }

    void fire()
    {
        // With a name, the target's named method is called and, outside strict mode, the action is
        // skipped; without a name the action must be non-null.
        if(this.name != null)
        {
            this.target.invokeNameDefault( this.name , this.data );
            if(! Renderer.strictMode)
            {
                return;
            }
        }
        this.action.callFunction( this.target , this.data , null , false);
    }

    boolean tick(final long now)
    {
        // The gap must be strictly greater than interval: with interval 100 and lastRun 1000, a
        // tick fires at 1101 but not at 1100.
        if(now - this.lastRun <= this.interval)
        {
            return false;
        }
        this.fire();
        this.lastRun = now;
        return true;
    }
}
