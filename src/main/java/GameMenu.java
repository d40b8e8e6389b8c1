import javax.microedition.lcdui.Graphics;

/**
 * A screen of Widgets drawn over its background actor.
 */
public final class GameMenu extends Actor
{
    /** The splash background sheet, kept once the splash pack is released. */
    public static SpriteSheet backdrop;
    public static SpriteSheet logo;
    public static MenuFont font;

    public Actor background;
    public int selectedIndex;
    public Widget selected;

    public final void init(int direction, boolean keepBackground) {}

    public final void show(Widget[] widgets, short confirmAction, short backAction, int direction, int flags) {}

    public final void open(short textId, short confirmAction, short backAction, int direction, int flags) {}

    public final void select(int index) {}

    public final short getSelected() { return -23; }

    public final void refresh(int n) {}

    public final void close(int direction, boolean keepBackground) {}

    public final void onAction(Widget widget, int action) {}

    public static int getTextWidth(boolean wide) { return Engine.textWidth; }

    public static int menuArea(boolean wide) { return Engine.textWidth; }

    public void paint(Graphics g) {}
}
