import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The display, the frame loop, the keys, text drawing, options, sound and the maths shared by the
 * sprites. Everything is static; the one Canvas instance is the phone's screen. World units are
 * 1/256 pixel.
 */
public final class Engine extends Canvas
{
    public static LegoSoccer instance = null;

    /** Set when the application resumes: screen transitions finish at once. */
    public static boolean skipTransitions = false;

    public static final int unit = 256;

    public static final short[] emptyBounds = { 0, 0, 0, 0 };

    /** Eight directions, clockwise from up, each of length 100. */
    public static final int[][] directions = {
        { 0, -100 }, { 71, -71 }, { 100, 0 }, { 71, 71 },
        { 0, 100 }, { -71, 71 }, { -100, 0 }, { -71, -71 }
    };

    // Screen geometry of the logical (possibly rotated) screen
    public static int originX, originY, centerX, centerY, rightX, textWidth;
    private static int screenWidth, screenHeight;

    /** Top-left of the camera in world units; Game moves it. */
    public static int cameraX = 0, cameraY = 0;

    // Key bits
    public static final int KEY_UP = 0x02, KEY_LEFT = 0x04, KEY_RIGHT = 0x20, KEY_DOWN = 0x40,
        KEY_FIRE = 0x200, KEY_BACK = 0x400;

    private static int heldKeys = 0, latchedKeys = 0, pressedKeys = 0;

    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    public static final int[] fontHeights = { fonts[0].getHeight(), fonts[1].getHeight(), fonts[2].getHeight() };

    private static Engine canvas = null;
    private static Image buffer = null;
    private static Actor currentActor = null;
    private static Actor game = null;

    // Loading screen: shown between setMode and finishMode
    private static boolean loading = false;
    private static short loadingText = -1;
    private static int progress = -1;
    private static String errorText = null;

    /** Quarter turns the picture is rotated by (option 4), and the transform of each. */
    private static int rotation = 0;
    private static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
    private static int shakeFrames = 0;

    private static MusicPlayer[] sounds = null;
    /** Scratch of findIntersection, which runs for every target each frame. */
    private static final int[] sweepFrom = new int[3], sweepTo = new int[3];
    /**
     * Seeded from the clock, so each run gives other random numbers. The cast keeps only the low
     * 32 bits of the time.
     */
    private static int seed = (int) System.currentTimeMillis();

    private Engine()
    {
        setFullScreenMode(true);
    }

    // Display

    public static Displayable getDisplayable()
    {
        if (canvas == null)
        {
            // The rotation is read before the canvas exists, so measureScreen below swaps the
            // sides from the very first frame.
            setRotation(GameStore.getOption(4));
            canvas = new Engine();
            Display.getDisplay(instance).setCurrent(canvas);
            measureScreen();
        }
        return canvas;
    }

    private static void measureScreen()
    {
        int w = canvas.getWidth(), h = canvas.getHeight();
        // At a quarter or three-quarter turn the buffer is drawn on its side, so its width is the
        // physical height. A 240 x 320 screen becomes a 320 x 240 buffer.
        if ((rotation & 1) != 0)
        {
            int t = w;
            w = h;
            h = t;
        }
        // paint calls this every frame, so the buffer is only replaced when the size has really
        // changed.
        if (w == screenWidth && h == screenHeight) return;
        screenWidth = w;
        screenHeight = h;
        buffer = Image.createImage(w, h);
        originX = 0;
        // originY is the buffer's height, i.e. its bottom edge. Game reads it as the screen
        // height.
        originY = h;
        centerX = w >> 1;
        centerY = h >> 1;
        rightX = w;
        // Leaves a margin of 8 pixels on each side for wrapped text.
        textWidth = w - 16;
    }

    protected void sizeChanged(int w, int h)
    {
        measureScreen();
    }

    /**
     * Runs the actor's update and paint at fps frames a second in the calling thread, until the
     * actor clears flag 1. The actor is the current one meanwhile; the one before comes back.
     */
    public static void schedule(Actor actor, int fps, int mode)
    {
        Actor previous = currentActor;
        actor.setFlag(1, true);
        // fps must not be 0. At 20 fps each frame has 50 ms.
        int frameTime = 1000 / fps;
        while (actor.hasFlag(1))
        {
            long start = System.currentTimeMillis();
            // Presses that arrive between two frames collect in latchedKeys. Here they become this
            // frame's pressed keys and are cleared for the next frame.
            pressedKeys = latchedKeys;
            latchedKeys = 0;
            actor.update();
            // The actor shows from the end of its first update, when its resources are loaded
            currentActor = actor;
            redraw();
            long wait = frameTime - (System.currentTimeMillis() - start);
            try
            {
                // Sleeps at least 1 ms even when the frame overran, so key events and repaints
                // still get a turn.
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
        // Code that runs after the loop does not see the press that ended it. Restoring previous
        // lets a schedule nested inside another one hand the screen back.
        pressedKeys = 0;
        currentActor = previous;
    }

    private static void redraw()
    {
        if (canvas != null)
        {
            canvas.repaint();
            // Blocks until paint has finished, so the buffer is complete before the next update
            // moves anything.
            canvas.serviceRepaints();
        }
    }

    public static Actor getCurrentActor()
    {
        return currentActor;
    }

    public static void setCurrentActor(Actor actor)
    {
        currentActor = actor;
        redraw();
    }

    /** The game is drawn whenever no other actor is current. */
    public static void setGame(Actor actor)
    {
        game = actor;
        redraw();
    }

    public static void pause()
    {
        MusicPlayer.stopCurrent();
        heldKeys = latchedKeys = 0;
        // the running match stands still until the user resumes it from its pause menu
        Game match = Game.getActive();
        if (match != null && !match.hasFlag(32)) match.setFlag(16, true);
    }

    public static void showError(String text)
    {
        errorText = text;
        loading = false;
        redraw();
    }

    /**
     * Starts a change of screens; with a text id the loading screen shows that text meanwhile.
     */
    public static void setMode(int mode, short textId)
    {
        // A negative text id shows no loading screen.
        loading = textId >= 0;
        loadingText = textId;
        redraw();
    }

    public static void finishMode(int mode, short textId)
    {
        loading = false;
        progress = -1;
        redraw();
    }

    /** Shows the loading screen with the text and, when asked, the progress bar. */
    public static void setScreen(int from, int to, int mode, short textId, boolean showProgress)
    {
        loading = true;
        loadingText = textId;
        // Progress -1 hides the bar.
        progress = showProgress ? 0 : -1;
        redraw();
    }

    public static void setProgress(int percent, boolean repaint)
    {
        progress = percent;
        // Without the loading screen the progress is only stored.
        if (repaint && loading) redraw();
    }

    public static int getProgress()
    {
        return progress;
    }

    public static void shake(int frames)
    {
        shakeFrames = frames;
    }

    protected void paint(Graphics g)
    {
        // Measured first, so a rotation or size change since the last frame is in effect before
        // the buffer is used.
        measureScreen();
        Graphics bg = buffer.getGraphics();
        // An error outranks the loading screen, and the loading screen outranks the actors.
        if (errorText != null)
        {
            clearScreen(bg, 0);
            drawTextLines(bg, 0, wrapText(errorText, 0, textWidth), centerX, 8, Graphics.TOP | Graphics.HCENTER, 0xFF4040);
        }
        else if (loading)
        {
            clearScreen(bg, 0);
            if (loadingText >= 0 && GameStore.strings[loadingText] != null)
                drawText(bg, 2, GameStore.strings[loadingText], centerX, centerY - fontHeights[2], Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
            if (progress >= 0)
            {
                int w = screenWidth >> 1;
                drawBorder(bg, centerX - (w >> 1), centerY + 6, w, 6, 1, 0, 0xFFFFFF);
                // Progress above 100 fills the bar only to its end. With a 120-pixel bar, 50 fills
                // 60 pixels.
                bg.fillRect(centerX - (w >> 1), centerY + 6, w * (progress > 100 ? 100 : progress) / 100, 6);
            }
        }
        else
        {
            Actor actor = currentActor != null ? currentActor : game;
            if (actor != null) actor.paint(bg);
            else clearScreen(bg, 0);
        }

        int dx = 0, dy = 0;
        // The shake counts down only in frames that are painted. It moves the picture up to 3
        // pixels each way.
        if (shakeFrames > 0)
        {
            shakeFrames--;
            dx = randomRange(-3, 3);
            dy = randomRange(-3, 3);
        }
        // Black fills whatever the shifted or turned buffer leaves uncovered.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawRegion(buffer, 0, 0, screenWidth, screenHeight, transforms[rotation], dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // Input

    /**
     * Key bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down, 0x200 fire and the left soft key,
     * 0x400 the right soft key (back). The keys 2, 4, 6, 8 and 5 without a game action are up, left,
     * right, down and fire.
     */
    public static int keyBits(int keyCode, int gameAction)
    {
        if (keyCode == -6) return KEY_FIRE;
        if (keyCode == -7 || keyCode == -8) return KEY_BACK;
        // With no game action mapped, the number keys stand in for the directions and fire.
        if (gameAction == 0) gameAction = keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM4 ? LEFT : keyCode == KEY_NUM6 ? RIGHT
            : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM5 ? FIRE : 0;
        switch (gameAction)
        {
            case UP: return KEY_UP;
            case DOWN: return KEY_DOWN;
            case LEFT: return KEY_LEFT;
            case RIGHT: return KEY_RIGHT;
            case FIRE: return KEY_FIRE;
            default: return 0;
        }
    }

    private int bitsOf(int keyCode)
    {
        int action = 0;
        try
        {
            // getGameAction throws for a code that is not a key. The action then stays 0, so the
            // soft keys still map.
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
        }
        return keyBits(keyCode, action);
    }

    protected void keyPressed(int keyCode)
    {
        int bits = bitsOf(keyCode);
        heldKeys |= bits;
        // Held bits last until release. Latched bits last until the next frame, so a tap shorter
        // than a frame still counts.
        latchedKeys |= bits;
    }

    protected void keyReleased(int keyCode)
    {
        // A release never clears a latched press.
        heldKeys &= ~bitsOf(keyCode);
    }

    /** Keys held down now. */
    public static int getKeys()
    {
        return heldKeys;
    }

    /** Keys newly pressed this frame; every call in one frame gets the same bits. */
    public static int getPressedKeys()
    {
        return pressedKeys;
    }

    /** Index into directions of the direction keys in keys, or -1 when none is held. */
    public static int keyDirection(int keys)
    {
        // Opposite keys cancel each other. Left, right and up give dx 0 and dy -1, which is index
        // 0. Right with down gives index 3.
        int dx = ((keys & KEY_RIGHT) != 0 ? 1 : 0) - ((keys & KEY_LEFT) != 0 ? 1 : 0);
        int dy = ((keys & KEY_DOWN) != 0 ? 1 : 0) - ((keys & KEY_UP) != 0 ? 1 : 0);
        if (dx == 0 && dy == 0) return -1;
        for (int i = 0; i < directions.length; i++)
        {
            if (sign(directions[i][0]) == dx && sign(directions[i][1]) == dy) return i;
        }
        return -1;
    }

    private static int sign(int n)
    {
        return n > 0 ? 1 : (n < 0 ? -1 : 0);
    }

    // Text and drawing

    public static int stringWidth(String s, int font)
    {
        return s == null ? 0 : fonts[font].stringWidth(s);
    }

    public static int maxStringWidth(String[] lines, int font)
    {
        int max = 0;
        for (int i = 0; i < lines.length; i++)
        {
            int w = stringWidth(lines[i], font);
            if (w > max) max = w;
        }
        return max;
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can, and always at '\n'.
     */
    public static String[] wrapText(String text, int font, int width)
    {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int length = text.length();
        // The test uses <= so that text ending in '\n' gives a last, empty line: "a\n" becomes "a"
        // and "". Empty text gives one empty line. text must not be null.
        while (start <= length)
        {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? length : newline;
            String paragraph = text.substring(start, end);
            do
            {
                int cut = paragraph.length();
                // cut never drops below 1, so a word wider than the line still moves on one
                // character at a time. A space at index 0 is never a break.
                while (cut > 1 && stringWidth(paragraph.substring(0, cut), font) > width)
                {
                    int space = paragraph.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                lines.addElement(paragraph.substring(0, cut));
                // trim drops the space at the break, so the next line does not start with it.
                paragraph = paragraph.substring(cut).trim();
            }
            while (paragraph.length() > 0);
            if (newline < 0) break;
            start = newline + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Colour -1 keeps the colour the Graphics has. */
    private static void setColour(Graphics g, int c)
    {
        // -1 is the same int as 0xFFFFFFFF, so that value can never be set as a colour here.
        if (c != -1) g.setColor(c);
    }

    public static void drawText(Graphics g, int font, String s, int x, int y, int anchor, int c)
    {
        if (s == null) return;
        g.setFont(fonts[font]);
        setColour(g, c);
        g.drawString(s, x, y, anchor);
    }

    public static void drawTextLines(Graphics g, int font, String[] lines, int x, int y, int anchor, int c)
    {
        for (int i = 0; i < lines.length; i++)
        {
            drawText(g, font, lines[i], x, y, anchor, c);
            y += fontHeights[font];
        }
    }

    /**
     * Icon 2 is an arrow pointing right, icon 6 one pointing left, both centred on x, y.
     */
    public static void drawIcon(Graphics g, int icon, int x, int y, int anchor, int c)
    {
        setColour(g, c);
        if (icon == 2) g.fillTriangle(x - 2, y - 4, x - 2, y + 4, x + 2, y);
        else if (icon == 6) g.fillTriangle(x + 2, y - 4, x + 2, y + 4, x - 2, y);
    }

    /**
     * A frame of the given thickness inside x, y, w, h; fill -1 leaves the inside alone.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int fill, int c)
    {
        if (fill != -1)
        {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        setColour(g, c);
        for (int i = 0; i < thickness; i++)
        {
            // drawRect covers w + 1 pixels, hence w - 1. Each further ring sits one pixel further
            // in.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    public static void clearScreen(Graphics g, int c)
    {
        // Resets the clip first, so a clip left by earlier drawing cannot leave part of the screen
        // uncleared.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(c);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // World and screen

    public static int toFixed(int pixels)
    {
        // Same as toWorld: 10 pixels give 2560.
        return pixels << 8;
    }

    public static int toWorld(int pixels)
    {
        return pixels * unit;
    }

    public static int toScreenX(int x)
    {
        // >> 8 rounds toward minus infinity, so -1 world unit gives pixel -1, not 0.
        return originX + ((x - cameraX) >> 8);
    }

    public static int toScreenY(int y)
    {
        // No origin is added here, so y counts down from the top of the screen.
        return (y - cameraY) >> 8;
    }

    /** Height in world units to pixels drawn upward. */
    public static int toScreenZ(int z)
    {
        return z >> 8;
    }

    /** Whether the rectangle at x, y (screen) with the size of bounds shows on screen. */
    public static boolean isVisible(int x, int y, short[] bounds)
    {
        // bounds[2] and bounds[3] are the width and the height. Their first two entries are not
        // read here.
        return isRectVisible(x, y, x + bounds[2], y + bounds[3]);
    }

    public static boolean isRectVisible(int x1, int y1, int x2, int y2)
    {
        return rectsOverlap(x1, y1, x2, y2, 0, 0, screenWidth, screenHeight);
    }

    /** Whether the world rectangle overlaps the part of the world on screen. */
    public static boolean isInView(int x1, int y1, int x2, int y2)
    {
        return rectsOverlap(x1, y1, x2, y2, cameraX, cameraY,
            cameraX + toWorld(screenWidth), cameraY + toWorld(screenHeight));
    }

    /** Whether two rectangles, each given by its corners, overlap; touching edges count. */
    public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
    {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }

    // Options and sound

    /**
     * An option change: LegoSoccer.handleCommand acts on it, and the actor on screen hears of it.
     */
    public static void applyOption(int n, int value)
    {
        // handleCommand runs before the actor hears of the change.
        if (instance != null) instance.handleCommand(n, value);
        if (currentActor != null) currentActor.optionChanged(n, value);
        redraw();
    }

    /** Turns the picture by value quarter turns (option 4). */
    public static void setRotation(byte value)
    {
        // & 3 keeps the value an index into transforms: 5 turns one quarter, like 1.
        rotation = value & 3;
        if (canvas != null)
        {
            measureScreen();
            redraw();
        }
    }

    public static void vibrate(int ms)
    {
        if (instance != null && GameStore.isOn(2)) Display.getDisplay(instance).vibrate(ms);
    }

    public static void triggerEffect(int n)
    {
        // 20 ms per step: 3 vibrates for 60 ms.
        vibrate(n * 20);
    }

    /**
     * Entry id of /Sound.pak: 0 is the music, the others are sound effects. Null when sound is off
     * or the pack cannot be played.
     */
    public static MusicPlayer getSound(int id)
    {
        if (!GameStore.isOn(0)) return null;
        if (sounds == null)
        {
            // The empty array is set before loading. If the pack fails, later calls return null at
            // once instead of trying again.
            sounds = new MusicPlayer[0];
            try
            {
                GameStore store = new GameStore();
                store.loadResource("/Sound.pak", false);
                MusicPlayer[] loaded = new MusicPlayer[32];
                for (int i = 0; i < loaded.length; i++) loaded[i] = store.loadSound(i);
                sounds = loaded;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // id must not be negative. An id past the loaded entries gives null.
        return id < sounds.length ? sounds[id] : null;
    }

    public static void startMusic(int id, short volume)
    {
        MusicPlayer music = getSound(id);
        if (music != null)
        {
            music.setLoopCount(-1);
            music.play(true, (byte) 0, volume);
        }
    }

    public static void stopMusic(int id, short volume)
    {
        MusicPlayer music = getSound(id);
        // Stops playback only when this sound reports being the current one, so any other sound
        // keeps playing.
        if (music != null && music.isCurrent()) MusicPlayer.stopCurrent();
    }

    // Maths

    /** A random number from lo to hi, both included. */
    public static int randomRange(int lo, int hi)
    {
        // Java int overflow wraps, which keeps the seed in 32 bits.
        seed = seed * 1103515245 + 12345;
        // The remainder is never negative. hi must not be below lo, and hi = lo - 1 divides by
        // zero. (-3, 3) gives one of 7 values.
        return lo + (int) (((seed >>> 1) & 0x7FFFFFFFL) % (hi - lo + 1));
    }

    public static long length(int x, int y, int z)
    {
        // The squares are taken in long: the field alone is 114688 units wide, and its square
        // overflows an int.
        return sqrt((long) x * x + (long) y * y + (long) z * z);
    }

    private static long sqrt(long n)
    {
        if (n <= 0) return 0;
        // The double root can be one off for large n. The loops correct it to the exact floor.
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) r--;
        while ((r + 1) * (r + 1) <= n) r++;
        return r;
    }

    /** Scales the vector v (two or three parts) to length n; a zero vector stays zero. */
    public static void setLength(int[] v, int n)
    {
        long l = length(v[0], v[1], v.length > 2 ? v[2] : 0);
        if (l == 0) return;
        // Rounds toward zero: (300, 400) scaled to 100 gives (60, 80). Only the first three parts
        // are read and scaled.
        for (int i = 0; i < v.length && i < 3; i++) v[i] = (int) ((long) v[i] * n / l);
    }

    /** Moves the flat direction of v by up to n each way, then scales it to length m. */
    public static void jitterVector(int[] v, int n, int m)
    {
        // v needs three parts. Its height is left out of the length and put back afterwards.
        v[0] += randomRange(-n, n);
        v[1] += randomRange(-n, n);
        int z = v[2];
        v[2] = 0;
        setLength(v, m);
        v[2] = z;
    }

    public static boolean withinDistance(int x1, int y1, int z1, int x2, int y2, int z2, int d)
    {
        long dx = x1 - x2, dy = y1 - y2, dz = z1 - z2;
        // Compares squared distances, so no root is taken.
        return dx * dx + dy * dy + dz * dz <= (long) d * d;
    }

    /** Whether the point p lies within r of the line through a and b. */
    public static boolean nearSegment(int px, int py, int ax, int ay, int bx, int by, long r)
    {
        double dx = bx - ax, dy = by - ay;
        double cross = dx * (py - ay) - dy * (px - ax);
        // Compares squares instead of dividing by the line's length. When a equals b, both sides
        // are 0 and the result is true.
        return cross * cross <= (double) r * r * (dx * dx + dy * dy);
    }

    /**
     * Where the move from (a0, b0) to (a, b) crosses the line a = edge: true when it crosses it
     * between lo and hi, with out holding edge and the b of the crossing.
     */
    public static boolean edgeCrossing(int a, int b, int a0, int b0, int edge, int lo, int hi, int[] out)
    {
        // A move parallel to the edge never crosses it. This also keeps the division below from
        // dividing by zero.
        if (a == a0) return false;
        // The product is taken in long. A move from (0, 0) to (10, 20) crosses edge 5 at b = 10.
        int cross = b0 + (int) ((long) (b - b0) * (edge - a0) / (a - a0));
        if (cross < lo || cross > hi) return false;
        out[0] = edge;
        out[1] = cross;
        return true;
    }

    /**
     * Whether the move from (x0, y0, z0) to (x, y, z) of a sprite height tall enters the box
     * (min x, y, z, max x, y, z). out gets the point where it enters. A move that starts inside
     * the box or on its face does not count.
     */
    public static boolean findIntersection(int x, int y, int z, int x0, int y0, int z0, int height, int[] box, int[] out)
    {
        // Uses shared scratch arrays, so this must not run on two threads at once.
        int[] from = sweepFrom, to = sweepTo;
        from[0] = x0;
        from[1] = y0;
        from[2] = z0;
        to[0] = x;
        to[1] = y;
        to[2] = z;
        double enter = 0, leave = 1;
        for (int i = 0; i < 3; i++)
        {
            // The floor is lowered by the height, so a sprite standing below the box counts once
            // its top reaches the box.
            double lo = box[i] - (i == 2 ? height : 0), hi = box[i + 3];
            double d = to[i] - from[i];
            if (d == 0)
            {
                // Standing still on an axis only fits when the start already lies inside that
                // axis's range.
                if (from[i] < lo || from[i] > hi) return false;
                continue;
            }
            // t1 and t2 are the parts of the move where this axis's range is entered and left. The
            // overlap of all three is the part inside the box.
            double t1 = (lo - from[i]) / d, t2 = (hi - from[i]) / d;
            if (t1 > t2)
            {
                double t = t1;
                t1 = t2;
                t2 = t;
            }
            if (t1 > enter) enter = t1;
            if (t2 < leave) leave = t2;
            if (enter > leave) return false;
        }
        if (enter <= 0) return false;
        // The entry point is truncated toward zero, so it may lie just short of the face.
        for (int i = 0; i < 3; i++) out[i] = from[i] + (int) ((to[i] - from[i]) * enter);
        return true;
    }

    /**
     * Index of the first box from start whose flat rectangle overlaps x1, y1, x2, y2, or -1.
     */
    public static int findRect(int x1, int y1, int x2, int y2, int[][] boxes, int start)
    {
        if (boxes == null) return -1;
        for (int i = start; i < boxes.length; i++)
        {
            // Indices 3 and 4 are max x and max y; the heights are not compared.
            if (rectsOverlap(x1, y1, x2, y2, boxes[i][0], boxes[i][1], boxes[i][3], boxes[i][4])) return i;
        }
        return -1;
    }

    /** Whether any of points[start..count) (x, y, z rows) lies within r of x, y, z. */
    public static boolean overlapCircle(int x, int y, int z, int[][] points, int count, int start, int r)
    {
        for (int i = start; i < count; i++)
        {
            // A point with two parts takes the query's height, so only the flat distance counts.
            if (withinDistance(x, y, z, points[i][0], points[i][1], points[i].length > 2 ? points[i][2] : z, r)) return true;
        }
        return false;
    }
}
