import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The match: the field, two teams of six Platforms, the ball and the Items of the level, run by
 * Engine.schedule at FPS frames a second. World units are 1/256 pixel. The home side (0) is the
 * user's team; it defends the left goal.
 *
 * Flags: 1 running, 16 paused, 65536 finished (the clock ran out); 67108864 the user steers the
 * loose ball with the keys (the home side's kick-off, until fire drops it), 134217728 the ball is
 * dropped (a power kick, or thrown by a carrier: nobody can take it until it slows),
 * 268435456 the ball exploded (until it lands again, nobody runs for it).
 */
public final class Game extends Actor
{
    /**
     * Sheets of /Game.pak, kept for every later match.
     */
    public static SpriteSheet[] sheets = new SpriteSheet[16];
    public static SpriteSheet emblems, formationPictures;
    /** Grass, lines, shadows. */
    public static int[][] colors = { { 0x208020, 0xFFFFFF, 0x104010 } };
    public static int colorScheme = 0;

    public static int[] scores = new int[2];
    public static int homeSide = 0, awaySide = 1;

    public static Ball ball;
    /**
     * kickOffTaker takes the kick-off (the only one who may touch the ball then), forcedTarget
     * receives a keeper's clearance (the only one who may take it), nextTarget a pass.
     */
    public static Platform ballHolder, kickOffTaker, forcedTarget, nextTarget, cursor;
    public static Platform[][] platformGroups = new Platform[2][6];
    /** The nearest player of each side able to take the ball; he runs for it. */
    public static Platform[] freePlatforms = new Platform[2];
    public static byte lastTouchId;
    public static int level;

    public static int ballStartX, ballStartY;
    public static int minX, maxX, minY, maxY;
    /** Where the Items of the level move and appear. */
    public static int left, right, top, bottom;
    public static int fieldWidth, fieldHeight;
    public static int tileWidth, tileHeight, tileArea;

    /**
     * Boxes (min x, y, z, max x, y, z), each flat in one axis: walls are the boards round the
     * field and above the goals, posts the goal posts, gates the goal nets (the ball stops in
     * them), blocks the bouncers' boxes, regions the two goals (index = the side defending it).
     */
    public static int[][] walls, posts, gates, blocks, regions, obstacles;
    public static int obstacleCount, obstacleRadius;
    /** The hybrid Items: two gates that pass the ball to each other. */
    public static Item[] zones;
    /** Sprites drawn with the others while they have flag 1: the Items of the level, particles and the pairs' effects. */
    public static Vector actors = new Vector();
    /** The part of the world on screen. */
    public static int viewX1, viewY1, viewX2, viewY2;

    /**
     * P is one pixel in world units.
     */
    private static final int FPS = 20, P = 256;
    private static final byte KICKOFF = 0, PLAY = 1, GOAL = 2, OVER = 3;
    /** Places of the five outfield players of each formation with the ball on the centre spot, in 1/16 of the field, home side. */
    private static final byte[][] formations = {
        { 2, 4, 2, 12, 4, 8, 6, 5, 7, 11 },
        { 2, 3, 2, 8, 2, 13, 4, 8, 7, 8 },
        { 2, 8, 4, 4, 4, 12, 6, 5, 7, 11 },
        { 2, 5, 2, 11, 4, 4, 4, 12, 7, 8 },
        { 2, 8, 4, 8, 6, 3, 7, 8, 6, 13 }
    };
    /** The players' sheet of each team, in the colour of its emblem: red, blue, green, gold, purple. */
    private static final byte[] looks = { 0, 3, 13, 14, 15 };
    /** Items of each level: 1 a pickup, 2 two bouncers, 4 a carrier, 8 a pair and two shots, 16 two zones. */
    private static final byte[] levelItems = { 1, 3, 5, 25, 31 };

    private static Game active;
    private static Item[] items;
    /** [side][tile of the 5 x 5 map][player * 2]: where each outfield player stands when the ball is on that tile. */
    private static int[][][] places;
    private static int goalTop, goalBottom;
    private static int[] saveChance = new int[2];
    private static PhysicsSprite[] particles = new PhysicsSprite[32];
    private static byte[] particleLife = new byte[32];
    private static PhysicsSprite[] sprites = new PhysicsSprite[64];
    private static int[] scratch = new int[3];

    private byte state;
    private int timer, clock, kickSide;
    /** Per side: speed, accuracy, shot power, keeper, pressing. */
    private int[][] skills = { { 40, 40, 40, 40, 4 }, new int[5] };

    private Game() {}

    /** A new match; the sheets of /Game.pak are loaded with the first one. */
    public static Game create() throws IOException
    {
        if (sheets[0] == null)
        {
            GameStore s = new GameStore();
            s.loadResource("/Game.pak", true);
            for (int i = 0; i < sheets.length; i++) sheets[i] = s.loadSprite(i);
            s.clear();
            Platform.shotSheet = sheets[7];
            // Every particle shares this one array, so changing it changes them all.
            short[] fall = { 250, 220, 16, 60, -400, 0 };
            for (int i = 0; i < particles.length; i++)
            {
                particles[i] = new PhysicsSprite(sheets[10]);
                particles[i].physics = fall;
            }
        }
        return new Game();
    }

    /**
     * Builds the match: home and away are the teams, speed to pressing the away side's strengths,
     * level the bounce row and Items (0 to 4), formation the away side's. seconds -1 makes a match
     * without a clock (the stage).
     */
    public final void setup(int home, int away, int speed, int accuracy, int power, int keeper, int level, int formation, int pressing, int seconds, boolean friendly)
    {
        // Clears flag 1 as well. play sets it again through Engine.schedule.
        clearFlags();
        active = this;
        // Clamped because it indexes levelItems.
        Game.level = level < 0 ? 0 : level > 4 ? 4 : level;
        // Only the away side's skills come from the arguments. The home side keeps its fixed
        // values.
        int[] s = skills[1];
        s[0] = speed;
        s[1] = accuracy;
        s[2] = power;
        s[3] = keeper;
        s[4] = pressing;
        buildField();

        places = new int[2][25][10];
        for (int side = 0; side < 2; side++)
        {
            // With keeper skill 40, 55 shots in 100 are saved. shotAt blocks the keeper on the
            // other 45.
            saveChance[side] = 15 + skills[side][3];
            byte[] f = formations[side == homeSide ? 0 : formation % formations.length];
            for (int i = 0; i < 6; i++)
            {
                // Both keepers share sheet 5. home and away index looks, so they must be 0 to 4.
                Platform p = new Platform(sheets[i == 5 ? 5 : looks[side == homeSide ? home : away]]);
                // Ids run 0 to 11, side * 6 + player.
                p.id = (byte) (side * 6 + i);
                p.facing = (byte) side;
                if (i == 5)
                {
                    p.homeX = side == 0 ? minX + 8 * P : maxX - 8 * P;
                    p.homeY = ballStartY;
                    // At skill 40 a keeper runs at 500 and an outfield player at 600.
                    p.speed = 300 + skills[side][3] * 5;
                }
                else
                {
                    int bx = side == 0 ? f[i * 2] : 16 - f[i * 2];
                    p.homeX = minX + fieldWidth * bx / 16;
                    p.homeY = minY + fieldHeight * f[i * 2 + 1] / 16;
                    p.speed = 360 + skills[side][0] * 6;
                    for (int t = 0; t < 25; t++)
                    {
                        // the tile's node is where the ball is; the team moves along with it
                        int x = p.homeX + (tileWidth / 2 + (t % 5) * tileWidth - fieldWidth / 2) * 3 / 8;
                        int y = p.homeY + (tileHeight / 2 + (t / 5) * tileHeight - fieldHeight / 2) / 4;
                        places[side][t][i * 2] = Math.max(minX + 8 * P, Math.min(maxX - 8 * P, x));
                        places[side][t][i * 2 + 1] = Math.max(minY + 8 * P, Math.min(maxY - 8 * P, y));
                    }
                }
                platformGroups[side][i] = p;
            }
        }
        ballHolder = null;
        ball = new Ball();

        int mask = levelItems[Game.level];
        Vector v = new Vector();
        // Reset so a level without bouncers or zones leaves them null.
        blocks = null;
        zones = null;
        if ((mask & 1) != 0) v.addElement(Item.createPickup());
        if ((mask & 2) != 0)
        {
            blocks = new int[2][6];
            v.addElement(Item.createBouncer(blocks[0]));
            v.addElement(Item.createBouncer(blocks[1]));
        }
        if ((mask & 4) != 0) v.addElement(Item.createCarrier());
        if ((mask & 8) != 0)
        {
            v.addElement(Item.createPair());
            v.addElement(Item.createShooter());
            v.addElement(Item.createShooter());
        }
        if ((mask & 16) != 0)
        {
            zones = new Item[] { Item.createHybrid(), Item.createHybrid() };
            // Each zone's parent is the other one of the pair.
            zones[0].setParent(zones[1]);
            zones[1].setParent(zones[0]);
            v.addElement(zones[0]);
            v.addElement(zones[1]);
        }
        items = new Item[v.size()];
        v.copyInto(items);
        for (int i = 0; i < items.length; i++)
        {
            Item it = items[i];
            // shots wait for Item.launch; the others count down to their first appearance
            if (it.kind == 4) continue;
            it.reset();
            // of two alike, the first goes to the left, the second to the right
            int sx = i > 0 && items[i - 1].kind == it.kind ? 1 : -1;
            if (it.kind == 0) it.setPosition(ballStartX + sx * fieldWidth / 5, ballStartY + sx * fieldHeight / 4, 0);
            else if (it.kind == 3) it.setPosition(ballStartX + sx * fieldWidth / 4, ballStartY - sx * fieldHeight / 4, 0);
        }
        // Particles go with the old actors. Their lives are zeroed, so they are all free again.
        actors.removeAllElements();
        for (int i = 0; i < items.length; i++) actors.addElement(items[i]);
        for (int i = 0; i < particleLife.length; i++) particleLife[i] = 0;

        scores[0] = scores[1] = 0;
        // In frames: 90 seconds give 1800. A clock of -1 never counts down.
        clock = seconds < 0 ? -1 : seconds * FPS;
        kickOff(homeSide);
    }

    private static void buildField()
    {
        // The field is 416 x 256 pixels with a 32-pixel margin on every side. aim takes the world
        // to be maxX + minX wide.
        minX = 32 * P;
        maxX = 448 * P;
        minY = 32 * P;
        maxY = 288 * P;
        fieldWidth = maxX - minX;
        fieldHeight = maxY - minY;
        tileWidth = fieldWidth / 4;
        tileHeight = fieldHeight / 4;
        tileArea = tileWidth * tileHeight;
        ballStartX = (minX + maxX) / 2;
        ballStartY = (minY + maxY) / 2;
        left = minX + 48 * P;
        right = maxX - 48 * P;
        top = minY + 16 * P;
        bottom = maxY - 16 * P;

        // The goal is 56 pixels wide; the net is 14 pixels deep and 16 high.
        int gt = goalTop = ballStartY - 28 * P, gb = goalBottom = ballStartY + 28 * P;
        int depth = 14 * P, bar = 16 * P, high = 64 * P, lx = minX - depth, rx = maxX + depth;
        // Each side board is split around the goal, and a third part above the crossbar closes the
        // goal's top.
        walls = new int[][] {
            { minX, minY, 0, minX, gt, high }, { minX, gb, 0, minX, maxY, high }, { minX, gt, bar, minX, gb, high },
            { maxX, minY, 0, maxX, gt, high }, { maxX, gb, 0, maxX, maxY, high }, { maxX, gt, bar, maxX, gb, high },
            { minX, minY, 0, maxX, minY, high }, { minX, maxY, 0, maxX, maxY, high }
        };
        posts = new int[][] {
            { minX, gt, 0, minX, gt + 2 * P, bar }, { minX, gb - 2 * P, 0, minX, gb, bar },
            { maxX, gt, 0, maxX, gt + 2 * P, bar }, { maxX, gb - 2 * P, 0, maxX, gb, bar }
        };
        gates = new int[][] {
            { lx, gt, 0, lx, gb, bar }, { lx, gt, 0, minX, gt, bar }, { lx, gb, 0, minX, gb, bar },
            { rx, gt, 0, rx, gb, bar }, { maxX, gt, 0, rx, gt, bar }, { maxX, gb, 0, rx, gb, bar }
        };
        // Starts one pixel below the ground, so a ball lying in the net still counts.
        regions = new int[][] { { lx, gt, -P, minX, gb, bar }, { maxX, gt, -P, rx, gb, bar } };
        obstacles = new int[][] { { ballStartX, ballStartY, 0 }, { minX, ballStartY, 0 }, { maxX, ballStartY, 0 } };
        obstacleCount = 3;
        obstacleRadius = 40 * P;
    }

    /** Everyone on his place, the ball on the centre spot; side kicks off. */
    private void kickOff(int side)
    {
        state = KICKOFF;
        timer = 0;
        // Drops the steering, the dropped and the exploded state left from before.
        setFlag(67108864 | 134217728 | 268435456, false);
        forcedTarget = nextTarget = null;
        for (int i = 0; i < 12; i++)
        {
            // one sinking into a pair comes back when it lets him go
            if (!platformGroups[i / 6][i % 6].hasFlag(1024)) platformGroups[i / 6][i % 6].reset();
        }
        ball.reset();
        ball.region = -1;
        ball.resetTimer = 0;
        Platform f = kickOffTaker = platformGroups[side][4];
        // The taker stands 24 pixels on his own side of the spot and faces the other goal: 2 is
        // right and 6 is left in Engine.directions.
        f.setPosition(ballStartX + (side == 0 ? -24 : 24) * P, ballStartY, 0);
        f.heading = (byte) (side == 0 ? 2 : 6);
        // This is the bit set with a shield when a player wins the ball. think never tackles a
        // holder who has it.
        f.setFlag(Integer.MIN_VALUE, true);
        for (int i = 0; i < 12; i++)
        {
            // the others wait outside the centre circle
            Platform p = platformGroups[i / 6][i % 6];
            // Only players within 32 pixels of the spot are moved, to 32 pixels on their own half
            // at their own height.
            if (p != f && !p.hasFlag(1024) && Math.abs(p.pos[0] - ballStartX) < 32 * P) p.setPosition(ballStartX + (p.facing == 0 ? -32 : 32) * P, p.pos[1], 0);
        }
        cursor = platformGroups[homeSide][4];
        if (side == homeSide) setFlag(67108864, true);
        aim(true);
        // The stage, which has no clock, starts without the whistle.
        if (clock >= 0) playSound(4);
    }

    /** Runs the match until the user leaves it or, after full time, presses fire. */
    public final void play()
    {
        active = this;
        Engine.schedule(this, FPS, 0);
    }

    /** Ends the match; it stays drawable. */
    public final void stop()
    {
        setFlag(1 | 16, false);
        if (active == this) active = null;
    }

    public static Game getActive()
    {
        return active;
    }

    /** Anyone may take the ball: false after a goal and at full time. */
    public static boolean isBallInPlay()
    {
        // Relies on KICKOFF and PLAY being the two lowest states.
        return active != null && active.state <= PLAY;
    }

    /** Open play: the Items may act on players and the ball. */
    public static boolean canAct()
    {
        return active != null && active.state == PLAY;
    }

    /** The kick-off: only kickOffTaker may touch the ball. */
    public static boolean isKickOff()
    {
        return active != null && active.state == KICKOFF;
    }

    public static boolean isBouncy(int[][] targets)
    {
        // Only the goal nets stop the ball.
        return targets != gates;
    }

    /** The user takes over p, if p is a home outfield player. */
    public static void selectPlatform(Platform platform)
    {
        // A player with flag 67108864 holds the ball in his hands, like a keeper, and is never
        // selected.
        if (platform != null && platform.facing == homeSide && !platform.hasFlag(67108864)) cursor = platform;
    }

    public static void playSound(int n)
    {
        // Sound 0 is the music, so effect n is entry n + 1.
        MusicPlayer sound = Engine.getSound(n + 1);
        if (sound != null) sound.play(true, (byte) 1, 0);
    }

    public static void spawnParticle(int x, int y, int z, int vx, int vy, int vz)
    {
        // When all 32 particles are alive, the new one is dropped.
        for (int i = 0; i < particles.length; i++)
        {
            if (particleLife[i] == 0)
            {
                PhysicsSprite s = particles[i];
                s.setPosition(x, y, z);
                s.vel[0] = vx;
                s.vel[1] = vy;
                s.vel[2] = vz;
                s.setFlag(1 | 32, true);
                // 15 frames are 0.75 seconds.
                particleLife[i] = 15;
                actors.addElement(s);
                return;
            }
        }
    }

    /**
     * The team-mate of from to pass to along dx, dy (length 100): within cone (percent of
     * straight ahead) of it and in range, the one most straight ahead; or null.
     */
    static Platform receiver(Platform from, int dx, int dy, int cone)
    {
        Platform best = null;
        long bestAim = -1;
        // Range 0 reaches 140 pixels, and each step of range adds 50.
        int reach = (140 + from.range * 50) * P;
        for (int i = 0; i < 5; i++)
        {
            Platform q = platformGroups[from.facing][i];
            if (q == from || q.hasAnyFlag(32 | 33554432 | 134217728)) continue;
            int qx = q.pos[0] - from.pos[0], qy = q.pos[1] - from.pos[1];
            long d = Engine.length(qx, qy, 0);
            // Team-mates closer than 24 pixels are not passed to.
            if (d < 24 * P || d > reach) continue;
            // dx, dy has length 100, so this is the cosine in percent: straight ahead gives 100,
            // square to the side 0. A cone of 0 takes the half ahead, and -100 takes anyone.
            long aim = ((long) qx * dx + (long) qy * dy) / d;
            if (aim >= cone && aim > bestAim)
            {
                bestAim = aim;
                best = q;
            }
        }
        return best;
    }

    /** Fires a shot from from along dx, dy; false when every shot is flying. */
    static boolean shoot(Platform from, int dx, int dy)
    {
        for (int i = 0; items != null && i < items.length; i++)
        {
            if (items[i].kind == 4 && !items[i].hasFlag(1))
            {
                items[i].launch(from, dx, dy);
                playSound(6);
                return true;
            }
        }
        return false;
    }

    /** A kick at side's goal: its keeper may be beaten and unable to catch it. */
    static void shotAt(int side)
    {
        if (Engine.randomRange(0, 99) >= saveChance[side]) platformGroups[side][5].block(20);
    }

    public void update()
    {
        int pressed = Engine.getPressedKeys();
        if (hasFlag(16))
        {
            // Fire resumes the match. Back clears flag 1, which ends Engine.schedule.
            if ((pressed & 0x200) != 0) setFlag(16, false);
            else if ((pressed & 0x400) != 0) setFlag(1, false);
            return;
        }
        // The timer stands still while paused.
        timer++;
        if (state == OVER)
        {
            if ((pressed & 0x600) != 0) setFlag(1, false);
        }
        else if ((pressed & 0x400) != 0)
        {
            setFlag(16, true);
            return;
        }
        else if (clock > 0 && state != GOAL && --clock == 0)
        {
            state = OVER;
            timer = 0;
            setFlag(65536, true);
            halt();
            playSound(4);
        }

        if (state == KICKOFF)
        {
            Platform f = kickOffTaker;
            // Without steering, the away taker waits a second before running at the ball.
            if (!hasFlag(67108864) && (f.facing == homeSide || timer > FPS)) f.runTo(ball.pos[0], ball.pos[1], f.pace());
        }
        else if (state == PLAY)
        {
            think();
            control(pressed);
        }
        else if (state == GOAL && timer > 2 * FPS)
        {
            kickOff(kickSide);
        }

        for (int i = 0; i < 12; i++) platformGroups[i / 6][i % 6].advanceFrame();
        if (ballHolder != null && !ball.hasFlag(1)) ballHolder.detach();
        Platform h = ballHolder;
        if (h != null)
        {
            // the ball goes at his feet, ahead of him, or in a keeper's hands
            boolean hands = h.hasFlag(67108864);
            h.setFlag(1048576, hands);
            int[] d = Engine.directions[h.heading];
            // Engine.directions has length 100, so this puts the ball 7 pixels ahead of the
            // holder.
            ball.pos[0] = h.pos[0] + (hands ? 0 : d[0] * 7 * P / 100);
            ball.pos[1] = h.pos[1] + (hands ? 0 : d[1] * 7 * P / 100);
            ball.pos[2] = 0;
        }
        // The holder is compared before and after the ball moves, to catch a player who has just
        // won it.
        Platform won = ballHolder;
        ball.advanceFrame();
        if (ballHolder != null && ballHolder != won)
        {
            // a player who wins the ball is shielded from tackles for a moment
            ballHolder.shield = 16;
            ballHolder.setFlag(Integer.MIN_VALUE, true);
        }
        if (state == KICKOFF && ballHolder != null)
        {
            // the taker has the ball: play on, and he keeps his shield two seconds
            ballHolder.shield = 2 * FPS;
            state = PLAY;
            timer = 0;
            kickOffTaker = null;
            setFlag(67108864, false);
        }
        else if (state == KICKOFF && hasFlag(67108864))
        {
            // the steered ball stays near the centre spot
            scratch[0] = ball.pos[0] - ballStartX;
            scratch[1] = ball.pos[1] - ballStartY;
            scratch[2] = 0;
            // Keeps the ball within 24 pixels of the spot.
            if (Engine.length(scratch[0], scratch[1], 0) > 24 * P)
            {
                Engine.setLength(scratch, 24 * P);
                ball.setPosition(ballStartX + scratch[0], ballStartY + scratch[1], 0);
            }
        }
        if (hasFlag(268435456) && !ball.hasFlag(32)) setFlag(268435456, false);
        // The clearance is free for all once someone has the ball, or once it is on the ground and
        // moving slower than 300 in |vx| + |vy|.
        if (forcedTarget != null && (ballHolder != null || !ball.hasFlag(32) && Math.abs(ball.vel[0]) + Math.abs(ball.vel[1]) < 300)) forcedTarget = null;
        if (ballHolder != null) selectPlatform(ballHolder);

        for (int i = 0; i < items.length; i++)
        {
            // Shots that are not flying are skipped.
            if (items[i].kind != 4 || items[i].hasFlag(1)) items[i].advanceFrame();
        }
        for (int i = 0; i < particles.length; i++)
        {
            if (particleLife[i] > 0)
            {
                particles[i].integrate();
                if (--particleLife[i] == 0)
                {
                    particles[i].setFlag(1, false);
                    actors.removeElement(particles[i]);
                }
            }
        }

        // A goal only counts in open play. region is the side that defends that goal, so the other
        // side scores.
        if (state == PLAY && ball.region >= 0)
        {
            // a goal: the side defending that goal kicks off
            kickSide = ball.region;
            scores[kickSide == homeSide ? awaySide : homeSide]++;
            state = GOAL;
            timer = 0;
            halt();
            playSound(7);
            Engine.vibrate(200);
        }
        aim(false);
    }

    /** Everyone stops and the ball is let go. */
    private static void halt()
    {
        if (ballHolder != null) ballHolder.detach();
        for (int i = 0; i < 12; i++) platformGroups[i / 6][i % 6].vel[0] = platformGroups[i / 6][i % 6].vel[1] = 0;
    }

    /** The user's keys: the direction keys run the selected player, fire kicks, shoots or switches. */
    private void control(int pressed)
    {
        Platform c = cursor;
        if (!c.canMove())
        {
            if (freePlatforms[homeSide] != null) selectPlatform(freePlatforms[homeSide]);
            return;
        }
        int dir = Engine.keyDirection(Engine.getKeys());
        // Runs at a point 100 pixels along the direction. With no key held he stops.
        if (dir >= 0) c.runTo(c.pos[0] + Engine.directions[dir][0] * P, c.pos[1] + Engine.directions[dir][1] * P, c.pace());
        else c.vel[0] = c.vel[1] = 0;
        if ((pressed & 0x200) != 0)
        {
            // Fire kicks or shoots only with the ball or shots left; otherwise it switches to the
            // nearest free player.
            if (ballHolder == c || c.shots > 0) c.fire();
            else selectPlatform(freePlatforms[homeSide]);
        }
    }

    /** The players the user doesn't steer. */
    private void think()
    {
        for (int side = 0; side < 2; side++)
        {
            Platform best = null;
            long near = Long.MAX_VALUE;
            for (int i = 0; i < 5; i++)
            {
                Platform p = platformGroups[side][i];
                // The holder is always counted, whatever his flags.
                if (p.hasAnyFlag(32 | 16384 | 33554432 | 134217728) && p != ballHolder) continue;
                long d = Engine.length(p.pos[0] - ball.pos[0], p.pos[1] - ball.pos[1], 0);
                if (d < near)
                {
                    near = d;
                    best = p;
                }
            }
            // a holder keeps the ball from his own side
            freePlatforms[side] = ballHolder != null && ballHolder.facing == side ? ballHolder : best;
        }

        Platform h = ballHolder;
        for (int side = 0; side < 2; side++)
        {
            // a tackle on the holder may fail: the tackler can't take the ball for a moment
            Platform t = freePlatforms[side];
            // With pressing 4 the tackle fails 30 times in 100, and then the tackler is blocked.
            if (t != null && h != null && h.facing != side && !h.hasAnyFlag(Integer.MIN_VALUE | 67108864)
                && Engine.withinDistance(t.pos[0], t.pos[1], 0, ball.pos[0], ball.pos[1], 0, 20 * P)
                && Engine.randomRange(0, 99) >= 30 + skills[side][4] * 10)
            {
                t.block(16);
            }
        }
        boolean loose = !hasFlag(268435456);
        for (int n = 0; n < 12; n++)
        {
            int side = n / 6, i = n % 6;
            Platform p = platformGroups[side][i];
            // The selected player moves only by the keys.
            if (p == cursor || !p.canMove()) continue;
            int[] skill = skills[side];
            if (p == h)
            {
                carry(p, side, skill);
            }
            else if (i == 5)
            {
                // the keeper keeps between the ball and the goal, and rushes out at it when it comes close
                int gx = p.homeX, x = gx, y = Math.max(goalTop + 4 * P, Math.min(goalBottom - 4 * P, ball.pos[1]));
                // He rushes out only while his own side lacks the ball and the ball is within 56
                // pixels of his goal line and 48 of the middle.
                if ((h == null || h.facing != side) && Math.abs(ball.pos[0] - gx) < 56 * P && Math.abs(ball.pos[1] - ballStartY) < 48 * P)
                {
                    x = ball.pos[0];
                    y = ball.pos[1];
                }
                p.runTo(x, y, p.pace());
            }
            else if (loose && (h == null || h.facing != side) && (p == freePlatforms[side] || p == nextTarget || p == forcedTarget))
            {
                // after the ball, a little ahead of it; the other side presses as hard as it is told
                p.runTo(ball.pos[0] + ball.vel[0] * 4, ball.pos[1] + ball.vel[1] * 4, p.pace() * (6 + skill[4]) / 10);
            }
            else
            {
                // to his place for where the ball is: the places of its four tiles, weighted
                long x = 0, y = 0;
                for (int k = 0; k < 4; k++)
                {
                    int[] place = places[side][ball.tileIndices[k]];
                    x += (long) place[i * 2] * ball.tileWeights[k];
                    y += (long) place[i * 2 + 1] * ball.tileWeights[k];
                }
                // >> 10 reads the four weights as parts of 1024.
                int px = (int) (x >> 10), py = (int) (y >> 10);
                for (int k = 0; k < items.length; k++)
                {
                    // players keep their places off an open pair
                    Item it = items[k];
                    if (it.kind == 2 && it.hasFlag(256) && Engine.withinDistance(px, py, 0, it.pos[0], it.pos[1], 0, 28 * P))
                    {
                        // Pushed 28 pixels above or below the pair's centre.
                        py = it.pos[1] + (py < it.pos[1] ? -28 : 28) * P;
                    }
                }
                p.runTo(px, py, p.pace() * 3 / 4);
            }
            // A chance of 1 in 20 each frame, and only within 90 pixels of the opposing holder.
            if (h != null && h.facing != side && p.shots > 0 && Engine.randomRange(0, 19) == 0
                && Engine.withinDistance(p.pos[0], p.pos[1], 0, h.pos[0], h.pos[1], 0, 90 * P)
                && shoot(p, h.pos[0] - p.pos[0], h.pos[1] - p.pos[1]))
            {
                p.shots--;
            }
        }
    }

    /** A player the user doesn't steer has the ball: a keeper clears it, the others go for goal, pass or shoot. */
    private void carry(Platform p, int side, int[] skill)
    {
        int goalX = side == 0 ? maxX + 4 * P : minX - 4 * P;
        int ahead = side == 0 ? 100 : -100;
        // Shot power 40 gives a strength of 3200.
        int shot = 2400 + skill[2] * 20;
        if (p.hasFlag(67108864))
        {
            Platform to = receiver(p, ahead, 0, 0);
            if (to != null)
            {
                forcedTarget = to;
                p.strike(to.pos[0], to.pos[1], shot, false);
            }
            else p.strike(p.pos[0] + ahead * 2 * P, ballStartY, shot, false);
            return;
        }
        int dx = Math.abs(goalX - p.pos[0]);
        // Shoots within 48 pixels of the goal. Within 80 + power pixels he also shoots, but only 1
        // frame in 16.
        if (dx < 48 * P || dx < (80 + skill[2]) * P && Engine.randomRange(0, 15) == 0)
        {
            // Accuracy 40 misses by up to 10 pixels either way.
            int miss = (70 - skill[1]) * P / 3;
            p.strike(goalX, Engine.randomRange(goalTop + 6 * P, goalBottom - 6 * P) + Engine.randomRange(-miss, miss), shot, true);
            return;
        }
        // pressed, he passes (the most forward team-mate) or turns away from the tackler
        int y = ballStartY + (p.pos[1] - ballStartY) / 2;
        Platform threat = freePlatforms[1 - side];
        if (threat != null && Engine.withinDistance(p.pos[0], p.pos[1], 0, threat.pos[0], threat.pos[1], 0, 40 * P))
        {
            Platform to = receiver(p, ahead, 0, -100);
            // Passes only accuracy times in 200: 20 percent at 40.
            if (to != null && Engine.randomRange(0, 199) < skill[1])
            {
                nextTarget = to;
                p.strike(to.pos[0], to.pos[1], shot, false);
                return;
            }
            // Otherwise he turns 40 pixels away from the tackler.
            y = p.pos[1] + (threat.pos[1] > p.pos[1] ? -40 : 40) * P;
        }
        p.runTo(goalX, y, p.pace() * 9 / 10);
    }

    /** Moves the camera toward the ball, inside the world; snap goes there at once. */
    private static void aim(boolean snap)
    {
        // originY is the screen height; both sizes are taken in world units.
        int w = Engine.toWorld(Engine.rightX), h = Engine.toWorld(Engine.originY);
        // The world is maxX + minX wide, so the camera never shows past its edge.
        int x = Math.max(0, Math.min(maxX + minX - w, ball.pos[0] - w / 2));
        int y = Math.max(0, Math.min(maxY + minY - h, ball.pos[1] - h / 2));
        // A screen bigger than the world centres it.
        if (w > maxX + minX) x = (maxX + minX - w) / 2;
        if (h > maxY + minY) y = (maxY + minY - h) / 2;
        // Closes a quarter of the remaining distance each frame.
        Engine.cameraX = snap ? x : Engine.cameraX + (x - Engine.cameraX) / 4;
        Engine.cameraY = snap ? y : Engine.cameraY + (y - Engine.cameraY) / 4;
        viewX1 = Engine.cameraX;
        viewY1 = Engine.cameraY;
        viewX2 = viewX1 + w;
        viewY2 = viewY1 + h;
    }

    public void paint(Graphics g)
    {
        int[] c = colors[colorScheme];
        Engine.clearScreen(g, 0x303030);
        int x1 = Engine.toScreenX(minX), y1 = Engine.toScreenY(minY);
        int x2 = Engine.toScreenX(maxX), y2 = Engine.toScreenY(maxY);
        int gt = Engine.toScreenY(goalTop), gb = Engine.toScreenY(goalBottom), mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
        g.setColor(c[0]);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(c[1]);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.drawLine(mx, y1, mx, y2);
        g.drawArc(mx - 24, my - 24, 48, 48, 0, 360);
        g.drawRect(x1, gt - 20, 48, gb - gt + 40);
        g.drawRect(x2 - 48, gt - 20, 48, gb - gt + 40);
        g.setColor(0xC0C0C0);
        g.fillRect(x1 - 14, gt, 14, gb - gt);
        g.fillRect(x2 + 1, gt, 14, gb - gt);

        int n = 0;
        // The players come first, then the ball, then the actors, at most 64 sprites in all.
        for (int i = 0; i < 12; i++) sprites[n++] = platformGroups[i / 6][i % 6];
        sprites[n++] = ball;
        for (int i = 0; i < actors.size() && n < sprites.length; i++)
        {
            PhysicsSprite s = (PhysicsSprite) actors.elementAt(i);
            if (s.hasFlag(1)) sprites[n++] = s;
        }
        // shadows and the selection first, then the sprites back to front
        for (int i = 12; i < n; i++)
        {
            if (sprites[i] instanceof Item || sprites[i] == ball) sprites[i].drawSelection(g);
        }
        if (active == this && state != OVER)
        {
            short[] b = sheets[11].defaultBounds;
            sheets[11].drawFrame(g, Engine.toScreenX(cursor.pos[0]) - b[2] / 2, Engine.toScreenY(cursor.pos[1]) - b[3] / 2, 1, false);
        }
        // Insertion sort by isAbove, so sprites below are drawn first.
        for (int i = 1; i < n; i++)
        {
            PhysicsSprite s = sprites[i];
            int j = i;
            for (; j > 0 && s.isAbove(sprites[j - 1]); j--) sprites[j] = sprites[j - 1];
            sprites[j] = s;
        }
        for (int i = 0; i < n; i++) sprites[i].draw(g);
        // A match that is not the active one shows without the score, the clock or messages.
        if (active != this) return;

        // the score and the clock
        int fh = Engine.fontHeights[2], anchor = Graphics.TOP;
        g.setColor(0);
        g.fillRect(0, 0, Engine.rightX, fh + 2);
        Engine.drawText(g, 2, scores[homeSide] + " - " + scores[awaySide], Engine.centerX, 1, anchor | Graphics.HCENTER, 0xFFFFFF);
        if (clock >= 0)
        {
            // Rounds up, so the last frame still shows 0:01. A clock of 1199 frames shows 1:00.
            int s = (clock + FPS - 1) / FPS;
            Engine.drawText(g, 2, GameStore.strings[81] + " " + s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60, Engine.rightX - 2, 1, anchor | Graphics.RIGHT, 0xFFFFFF);
        }
        String text = null, more = null;
        if (hasFlag(16))
        {
            text = GameStore.strings[9];
            Engine.drawText(g, 2, GameStore.strings[84], 2, Engine.originY - 2, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
            Engine.drawText(g, 2, GameStore.strings[85], Engine.rightX - 2, Engine.originY - 2, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
        }
        else if (state == KICKOFF && timer < FPS * 3 / 2) text = GameStore.strings[111];
        else if (state == GOAL) text = GameStore.strings[80];
        else if (state == OVER)
        {
            text = GameStore.strings[82];
            more = GameStore.strings[83];
        }
        if (text != null)
        {
            // A missing second line adds no width or height; drawText below skips it.
            int w = Math.max(Engine.stringWidth(text, 1), Engine.stringWidth(more, 0)) + 12;
            int h = Engine.fontHeights[1] + (more != null ? Engine.fontHeights[0] : 0) + 8;
            Engine.drawBorder(g, Engine.centerX - w / 2, Engine.centerY - h / 2, w, h, 1, 0, 0xFFFFFF);
            Engine.drawText(g, 1, text, Engine.centerX, Engine.centerY - h / 2 + 4, anchor | Graphics.HCENTER, 0xFFFFFF);
            Engine.drawText(g, 0, more, Engine.centerX, Engine.centerY - h / 2 + 4 + Engine.fontHeights[1], anchor | Graphics.HCENTER, 0xFFFFFF);
        }
    }
}
