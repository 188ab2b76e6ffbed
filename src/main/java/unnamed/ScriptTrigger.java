package unnamed;

public final class ScriptTrigger {

    public short index;
    public byte flags = 0;
    public String script;

    public ScriptTrigger(int idx, byte f0, byte f1, int f2, String script) {
        this.index = (short) idx;
        if (f0 != 0) flags = (byte) (flags | 1);
        if (f1 != 0) flags = (byte) (flags | 2);
        if (f2 != 0) flags = (byte) (flags | 4);
        this.script = script;
    }

    public final void toggle() {
        // Bit 1 set without bit 2: cannot be toggled again
        if ((flags & 1) != 0 && (flags & 2) == 0) {
            return;
        }
        if ((flags & 1) == 0) {
            flags = (byte) (flags | 1);
        } else {
            flags = (byte) (flags & ~1);
        }
        String[][] arg2 = UiHelper.parseTable(script, (char) 59, (char) 32);
        GameEngine.getInstance().queueCommands(arg2, true);
    }

}
