import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of Widgets drawn over its backdrop actor.
 *
 * Show flags: 8 the side keys page (left -13, right -12), 16 paging arrows at the sides,
 * 128 focus wraps at both ends, 256 the logo above the widgets, 512 a scroll bar when the
 * widgets are taller than the screen, 2048 a plain (opaque) panel, 4096 a darkened panel over
 * the background.
 * Directions: 1 slides from or to the left, 2 from or to the right, 3 a quick fade, any other
 * a normal fade (8 frames).
 * Actions: -1 none; the confirm action (-24, -20 play) is given for fire, the back action (-23,
 * -22 no) for back; focused widgets report their own through onAction.
 */
public final class GameMenu extends Actor
{
    /** The splash background sheet, kept once the splash pack is released. */
    public static SpriteSheet background;
    public static SpriteSheet logo;
    public static MenuFont font;

    public Actor backdrop;
    public int selectedIndex = -1;
    public Widget selected;

    private static final int FPS = 25, FRAMES = 8, MARGIN = 4;
    private static Image shade;
    private static int shadeAlpha;

    private Widget[] widgets = new Widget[0];
    private short confirmAction = -1, backAction = -1, result;
    private int flags;

    // Visibility of the widgets and of the panel, 0 hidden to FRAMES shown
    private byte level, panel;
    private byte direction = 4;
    private boolean closing, keepPanel;

    private int scroll, contentWidth, contentHeight, areaTop, areaHeight;

    /** Sets the menu up as closed in the given direction, without a transition. */
    public final void init(int direction, boolean keepBackground)
    {
        this.direction = (byte) direction;
        level = 0;
        // With the background kept, the panel starts fully shown, so only the widgets come in.
        panel = (byte) (keepBackground ? FRAMES : 0);
    }

    /** Sets up a screen; it comes in with the given direction when getSelected runs it. */
    public final void show(Widget[] widgets, short confirmAction, short backAction, int direction, int flags)
    {
        this.widgets = widgets;
        this.confirmAction = confirmAction;
        this.backAction = backAction;
        this.direction = (byte) direction;
        this.flags = flags;
        level = 0;
        scroll = 0;
        measureAll();
        select(0);
    }

    /** One text as a question: confirm is yes, back is no. */
    public final void open(short textId, short confirmAction, short backAction, int direction, int flags)
    {
        Widget question = new Widget(2, 0, 0, 0, 0);
        // The question is wrapped to the narrow width and centred by flag 1024.
        question.setLines(0, Engine.wrapText(GameStore.strings[textId], 2, getTextWidth(false)), 1024);
        show(new Widget[] { question }, confirmAction, backAction, direction, flags);
    }

    /** Focuses the first widget taking focus from index on, or else the first one at all. */
    public final void select(int index)
    {
        selectedIndex = -1;
        selected = null;
        for (int i = 0; i < widgets.length; i++)
        {
            if (widgets[i] != null) widgets[i].setFocus(false);
        }
        // next adds the step before testing, so starting at index - 1 makes index itself the first
        // candidate.
        int i = next(index < 0 ? -1 : index - 1, 1, false);
        if (i < 0) i = next(-1, 1, false);
        if (i >= 0)
        {
            selectedIndex = i;
            selected = widgets[i];
            selected.setFocus(true);
        }
        showFocus();
    }

    /** Runs the menu until the user acts, and returns the action. */
    public final short getSelected()
    {
        result = 0;
        closing = false;
        Engine.schedule(this, FPS, 0);
        return result;
    }

    /** Takes the option values again after they were reset; the screen comes back in direction n. */
    public final void refresh(int n)
    {
        for (int k = 0; k < GameStore.options.length; k++)
        {
            for (int i = 0; i < widgets.length; i++)
            {
                if (widgets[i] != null) widgets[i].updateSelection(k, GameStore.options[k]);
            }
        }
        measureAll();
        showFocus();
        direction = (byte) n;
    }

    /** Takes the widgets out; the panel stays when keepBackground is set. */
    public final void close(int direction, boolean keepBackground)
    {
        this.direction = (byte) direction;
        keepPanel = keepBackground;
        closing = true;
        // Nothing runs when nothing visible is left to take out.
        if (level > 0 || (!keepBackground && panel > 0)) Engine.schedule(this, FPS, 0);
        // Cleared again so that the next getSelected brings the widgets in.
        closing = false;
    }

    public final void onAction(Widget widget, int action)
    {
        result = (short) action;
        for (int i = 0; i < widgets.length; i++)
        {
            // The last slot that holds the reporting widget sets the index.
            if (widgets[i] == widget) selectedIndex = i;
        }
        selected = widget;
    }

    public static int getTextWidth(boolean wide)
    {
        return wide ? Engine.textWidth : Engine.textWidth - 16;
    }

    /** An option changed: the widgets take the new value and are measured again. */
    public final void optionChanged(int option, int value)
    {
        for (int i = 0; i < widgets.length; i++)
        {
            if (widgets[i] != null) widgets[i].updateSelection(option, value);
        }
        measureAll();
        showFocus();
    }

    public final void update()
    {
        if (transition()) return;

        int keys = Engine.getPressedKeys();
        if (selected != null)
        {
            if ((keys & 0x42) != 0)
            {
                int i = next(selectedIndex, (keys & 0x02) != 0 ? -1 : 1, (flags & 128) != 0);
                if (i >= 0) select(i);
            }
            selected.dispatchAction(this);
        }
        else
        {
            // With no focusable widget, held up or down keys scroll the content by 4 pixels per
            // frame.
            int held = keys | Engine.getKeys();
            if ((held & 0x02) != 0) scroll -= 4;
            if ((held & 0x40) != 0) scroll += 4;
            clampScroll();
        }

        // An action reported by the focused widget during this frame takes precedence over the
        // side keys, fire and back.
        if (result == 0)
        {
            // Key 0x04 gives -13 (left) and key 0x20 gives -12 (right).
            if ((flags & 8) != 0 && (keys & 0x24) != 0) result = (short) ((keys & 0x04) != 0 ? -13 : -12);
            else if ((keys & 0x200) != 0 && confirmAction != -1) result = confirmAction;
            else if ((keys & 0x400) != 0 && backAction != -1) result = backAction;
        }
        if (result != 0) setFlag(1, false);
    }

    /** One frame of a running transition; false once the widgets are in and wait for the user. */
    private boolean transition()
    {
        // A quick fade moves 2 levels a frame and takes 4 frames; skipping jumps a whole FRAMES at
        // once and is cleared when the transition ends, so it only applies once.
        int step = Engine.skipTransitions ? FRAMES : (direction == 3 ? 2 : 1);
        if (closing)
        {
            level = (byte) Math.max(0, level - step);
            if (!keepPanel) panel = (byte) Math.max(0, panel - step);
            // With keepPanel set the panel keeps its level and only the widgets have to reach 0.
            if (level == 0 && (keepPanel || panel == 0))
            {
                Engine.skipTransitions = false;
                setFlag(1, false);
            }
            return true;
        }
        // The panel rises along with the widgets; after init with keepBackground it is already at
        // FRAMES.
        if (level < FRAMES || panel < FRAMES)
        {
            level = (byte) Math.min(FRAMES, level + step);
            panel = (byte) Math.min(FRAMES, panel + step);
            if (level == FRAMES && panel == FRAMES) Engine.skipTransitions = false;
            return true;
        }
        return false;
    }

    /** Index of the next widget taking focus from i on in steps of d, or -1. */
    private int next(int i, int d, boolean wrap)
    {
        // At most widgets.length steps are taken, so a wrapping search ends with -1 when no widget
        // takes focus.
        for (int n = 0; n < widgets.length; n++)
        {
            i += d;
            if (i < 0 || i >= widgets.length)
            {
                if (!wrap) return -1;
                i = i < 0 ? widgets.length - 1 : 0;
            }
            if (widgets[i] != null && widgets[i].hasFlag(4)) return i;
        }
        return -1;
    }

    private void measureAll()
    {
        contentWidth = contentHeight = 0;
        for (int i = 0; i < widgets.length; i++)
        {
            if (widgets[i] == null) continue;
            widgets[i].measure();
            contentWidth = Math.max(contentWidth, widgets[i].width);
            contentHeight += widgets[i].height;
        }
    }

    private void layout()
    {
        areaTop = MARGIN;
        if ((flags & 256) != 0 && logo != null) areaTop += logo.getFrameBounds(1)[3] + MARGIN;
        // The area ends MARGIN + 8 above the bottom, so the confirm and back marks (drawn from h -
        // 10 to h - 4) never overlap the widgets.
        areaHeight = Engine.originY - areaTop - MARGIN - 8;
    }

    private void clampScroll()
    {
        layout();
        // The upper bound is applied first, so content that fits (a negative limit) forces scroll
        // to 0; with content 120 and area 100, scroll stays within 0 to 20.
        scroll = Math.max(0, Math.min(scroll, contentHeight - areaHeight));
    }

    /** Scrolls so that the focused widget is on screen, and all above it when it is the first. */
    private void showFocus()
    {
        layout();
        if (selected != null)
        {
            int y = 0;
            for (int i = 0; i < selectedIndex; i++)
            {
                if (widgets[i] != null) y += widgets[i].height;
            }
            // The bottom is fixed before the top, so a widget taller than the area shows its top
            // edge.
            if (y + selected.height > scroll + areaHeight) scroll = y + selected.height - areaHeight;
            // When the focused widget is the first that takes focus, the widgets above it that
            // take no focus stay in view too.
            if (next(-1, 1, false) == selectedIndex) y = 0;
            if (y < scroll) scroll = y;
        }
        clampScroll();
    }

    public void paint(Graphics g)
    {
        int w = Engine.rightX - Engine.originX, h = Engine.originY;
        if (backdrop != null) backdrop.paint(g);
        else
        {
            Engine.clearScreen(g, 0xFFFFFF);
            if (background != null)
            {
                background.drawFrame(g, Engine.originX, h - background.defaultBounds[3], 1, false);
                background.drawFrame(g, Engine.rightX - background.defaultBounds[2], h - background.defaultBounds[3], 3, false);
            }
        }
        g.setClip(0, 0, w, h);
        // The opaque panel reaches 255 and the darkened one 160, scaled by panel; for example 160
        // at panel 4 gives 80.
        if ((flags & 0x1800) != 0 && panel > 0) darken(g, w, h, ((flags & 2048) != 0 ? 255 : 160) * panel / FRAMES);
        if (level == 0) return;

        // Slides move the widgets sideways, fades open them from the middle and brighten the text
        int dx = 0, colour = font == null || font.color == -1 ? 0xFFFFFF : font.color;
        // With w 240 at level 4 of 8, direction 1 puts the widgets at dx = -120.
        if (direction == 1 || direction == 2) dx = (direction == 1 ? -w : w) * (FRAMES - level) / FRAMES;
        else if (level < FRAMES)
        {
            // The visible band opens from the middle; at level 4 of 8 it is half the height.
            int half = (h >> 1) * level / FRAMES;
            g.clipRect(0, (h >> 1) - half, w, half << 1);
            // Each channel is scaled by level / FRAMES, so white at level 4 of 8 becomes 0x7F7F7F
            // (255 * 4 / 8 = 127).
            colour = (((colour >> 16 & 255) * level / FRAMES) << 16) | (((colour >> 8 & 255) * level / FRAMES) << 8) | ((colour & 255) * level / FRAMES);
        }

        layout();
        if ((flags & 256) != 0 && logo != null)
        {
            logo.drawFrame(g, Engine.centerX + dx - (logo.getFrameBounds(1)[2] >> 1), MARGIN, 1, false);
        }
        if ((flags & 16) != 0)
        {
            Engine.drawIcon(g, 6, 4, Engine.centerY, 0, colour);
            Engine.drawIcon(g, 2, w - 6, Engine.centerY, 0, colour);
        }
        g.setColor(colour);
        if (confirmAction != -1)
        {
            g.drawLine(MARGIN, h - 7, MARGIN + 3, h - 4);
            g.drawLine(MARGIN + 3, h - 4, MARGIN + 9, h - 10);
        }
        if (backAction != -1)
        {
            g.drawLine(w - 11, h - 10, w - 5, h - 4);
            g.drawLine(w - 5, h - 10, w - 11, h - 4);
        }
        if ((flags & 512) != 0 && contentHeight > areaHeight)
        {
            g.setColor(0x808080);
            // Thumb position and length are proportional: with content 200, area 100 and scroll
            // 50, it starts 25 below areaTop and is 50 long.
            g.fillRect(w - 2 + dx, areaTop + scroll * areaHeight / contentHeight, 2, areaHeight * areaHeight / contentHeight);
        }

        // Taller content follows the scroll; shorter content is centred vertically in the area.
        int y = areaTop + (contentHeight > areaHeight ? -scroll : (areaHeight - contentHeight) >> 1);
        int left = Engine.centerX + dx - (contentWidth >> 1);
        g.clipRect(0, areaTop, w, areaHeight);
        for (int i = 0; i < widgets.length; i++)
        {
            Widget widget = widgets[i];
            if (widget == null) continue;
            // x is the screen centre for flag 1024, the right edge of the content column for 512,
            // and its left edge otherwise.
            int x = widget.hasFlag(1024) ? Engine.centerX + dx : (widget.hasFlag(512) ? left + contentWidth : left);
            // Only widgets that overlap the area are painted.
            if (y < areaTop + areaHeight && y + widget.height > areaTop) widget.paint(g, x, y, 0x808080, colour);
            y += widget.height;
        }
        g.setClip(0, 0, w, h);
    }

    /** Darkens the screen by alpha, a strip of rows at a time. */
    private static void darken(Graphics g, int w, int h, int alpha)
    {
        // The strip is rebuilt only when the width or the alpha changes.
        if (shade == null || shade.getWidth() != w || shadeAlpha != alpha)
        {
            int[] argb = new int[w * 8];
            for (int i = 0; i < argb.length; i++) argb[i] = alpha << 24;
            shade = Image.createRGBImage(argb, w, 8, true);
            shadeAlpha = alpha;
        }
        // The last strip may go past h; the clip set before the call cuts it off.
        for (int y = 0; y < h; y += 8) g.drawImage(shade, 0, y, Graphics.TOP | Graphics.LEFT);
    }
}
