import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The match.
 */
public final class Game extends Actor
{
    public static SpriteSheet[] sheets = new SpriteSheet[13];
    public static SpriteSheet homeFlags, awayFlags;
    public static int[][] colors = { { 0x208020, 0xFFFFFF, 0x104010 } };
    public static int colorScheme = 0;

    public static int[] scores = new int[2];
    public static int homeSide = 0, awaySide = 1;

    public static Ball ball;
    public static Platform ballHolder, flagPlatform, forcedTarget, nextTarget, cursor;
    public static Platform[][] platformGroups = new Platform[2][6];
    public static Platform[] freePlatforms = new Platform[2];
    public static byte lastTouchId;
    public static int level;

    public static int ballStartX, ballStartY;
    public static int minX, maxX, minY, maxY;
    public static int left, right, top, bottom;
    public static int fieldWidth, fieldHeight;
    public static int tileWidth, tileHeight, tileArea;

    public static int[][] walls, posts, gates, blocks, regions, obstacles;
    public static int obstacleCount, obstacleRadius;
    public static Item[] zones;
    public static Vector actors = new Vector();
    public static int viewX1, viewY1, viewX2, viewY2;

    private static Game active;

    public static Game create() { return new Game(); }

    public final void setup(int home, int away, int a, int b, int c, int d, int level, int formation, int e, int seconds, boolean friendly) {}

    public final void play() {}

    public final void stop() {}

    public static Game getActive() { return active; }

    public static boolean isBallInPlay() { return false; }

    public static boolean canAct() { return false; }

    public static boolean isLandscape() { return false; }

    public static boolean isBouncy(int[][] targets) { return false; }

    public static void selectPlatform(Platform platform) {}

    public static void playSound(int n) {}

    public static void spawnParticle(int x, int y, int z, int vx, int vy, int vz) {}

    public void paint(Graphics g) {}
}
