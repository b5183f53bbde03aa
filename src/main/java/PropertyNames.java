/** The clip property table of the GetProperty and SetProperty actions, by index. */
class PropertyNames {
    static final String[] NAMES = {
        "_x", "_y", "_xscale", "_yscale", "_currentframe", "_totalframes", "_alpha", "_visible",
        "_width", "_height", "_rotation", "_target", "_framesloaded", "_name", "_droptarget", "_url",
        "_highquality", "_focusrect", "_soundbuftime", "_quality", "_xmouse", "_ymouse"
    };

    static String byIndex(int index) {
        return index >= 0 && index < NAMES.length ? NAMES[index] : "";
    }
}
