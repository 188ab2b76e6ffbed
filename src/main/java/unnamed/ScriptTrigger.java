/*
 * Holds a command script plus state bits in flags: 1 for fired, 2 for repeatable, 4 for
 * persistent.
 */
package unnamed;

public final class ScriptTrigger {

    public short index;
    public byte flags = 0;
    public String script;

    public ScriptTrigger(int index, byte fired, byte repeatable, int persistent, String script) {
        this.index = (short) index;
        if (fired != 0) flags = (byte) (flags | 1);
        if (repeatable != 0) flags = (byte) (flags | 2);
        if (persistent != 0) flags = (byte) (flags | 4);
        this.script = script;
    }

    /**
     * A trigger without bit 2 runs once. A repeatable one toggles bit 1 on each call and runs
     * every time. The script is split on ';' into commands and on spaces into arguments, then
     * queued on the engine.
     */
    public final void fire() {
        // Bit 1 set without bit 2: cannot be fired again
        if ((flags & 1) != 0 && (flags & 2) == 0) {
            return;
        }
        if ((flags & 1) == 0) {
            flags = (byte) (flags | 1);
        } else {
            flags = (byte) (flags & ~1);
        }
        String[][] rows = UiHelper.parseTable(script, ';', ' ');
        GameEngine.getInstance().queueCommands(rows, true);
    }

}
