/**
 * Keeps a shared pressed flag for each of 256 key indices, set by press and cleared by release
 * after toKeyIndex folds the incoming code into that range.
 */
public class KeyState
extends ScriptObject
{
    private static boolean[] pressed;

    KeyState()
    {
        // The table is static but reallocated on each construction. INSTANCE builds it during
        // class initialization, and making another KeyState clears every key.
        pressed = new boolean[256];
    }

    static void press(final int keyCode)
    {
        final int keyIndex=toKeyIndex( keyCode);
        // Indices above 255 are dropped rather than stored.
        if(keyIndex > 255 )
        {
            return;
        }
        pressed[keyIndex] = true;
    }

    static void release(final int keyCode)
    {
        final int keyIndex=toKeyIndex( keyCode);
        if(keyIndex > 255 )
        {
            return;
        }
        pressed[keyIndex] = false;
    }

    private static int toKeyIndex(final int keyCode)
    {
        if(keyCode >= 97 && keyCode <= 122)
        {
            // Clearing bit 0x20 turns a lowercase ASCII letter into its uppercase code, so 97
            // becomes 65.
            return keyCode & 0xFFFFFFDF;
        }
        if(keyCode >= 1008 && keyCode < 1020)
        {
            // Codes 1008 to 1019 map onto 112 to 123; for example, 1010 gives 114.
            return keyCode - 1008 + 112;
        }
        if(keyCode == 1004 )
        {
            return 38;
        }
        if(keyCode == 1005 )
        {
            return 40;
        }
        if(keyCode == 1006 )
        {
            return 37;
        }
        if(keyCode == 1007 )
        {
            return 39;
        }
        return keyCode;
    }

    static KeyState INSTANCE=new KeyState();

    ScriptObject getClassPrototype()
    {
        return KeyState.INSTANCE;
    }
}
