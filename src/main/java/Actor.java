import javax.microedition.lcdui.Graphics;

/**
 * Base of everything the Engine drives: a set of flag bits and the update, paint and input calls.
 * Flag 1 marks an actor as active; Engine.schedule runs an actor until it clears flag 1.
 */
public class Actor
{
    /**
     * Bit set of the flags. Bit 31 works as a flag like the others, since every test masks before
     * comparing.
     */
    private int flags = 0;

    public final void setFlag(int mask, boolean on)
    {
        if (on) flags |= mask;
        else flags &= ~mask;
    }

    /**
     * True only when every bit of mask is set.
     */
    public final boolean hasFlag(int mask)
    {
        // A mask of 0 always matches.
        return (flags & mask) == mask;
    }

    public final boolean hasAnyFlag(int mask)
    {
        return (flags & mask) != 0;
    }

    public final void clearFlags()
    {
        flags = 0;
    }

    /**
     * Sets the bits of set, then clears the bits of clear.
     */
    public final void swapFlags(int set, int clear)
    {
        // Clear is applied last, so a bit named in both ends up cleared: 0b0001 with set 0b0110
        // and clear 0b0010 gives 0b0101.
        flags = (flags | set) & ~clear;
    }

    /**
     * True when all bits of required are set and none of excluded.
     */
    public final boolean matchesFlags(int required, int excluded)
    {
        return (flags & required) == required && (flags & excluded) == 0;
    }

    /**
     * Flag 1 is cleared too, so an actor reset during Engine.schedule leaves the loop after that
     * frame.
     */
    public void reset()
    {
        flags = 0;
    }

    public void update() {}

    public void paint(Graphics g) {}

    /**
     * An option change (Engine.applyOption) reaches the actor on screen through this call.
     */
    public void optionChanged(int option, int value) {}

    public String toString()
    {
        return "Actor(" + Integer.toHexString(flags) + ")";
    }
}
