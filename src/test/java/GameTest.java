/*
 * Plays matches through the static Game state, with keys pressed by Phone. Games run frame by
 * frame through Engine.schedule, or in real time with Game.play while another thread presses keys.
 * The helpers build on each other: match creates and sets up a game, run holds keys for a number
 * of frames, and kickOff fires and waits until the home cursor holds the ball. The tests check
 * full time, the clock, holding and kicking the ball, goals and the following kick-off, where
 * items appear, sprite and ground rules, and the back key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
    /**
     * One pixel in world units. The items test takes 2 * P as 2 pixels, so 30 * P is 30 pixels.
     */
    private static final int P = 256;

    @BeforeClass
    public static void phone() throws Exception
    {
        Phone.device();
        GameStore.options[0] = 1; // sound off
    }

    /** A friendly match as LegoSoccer sets it up (normal difficulty, away team 1). */
    private static Game match(int seconds) throws Exception
    {
        // Game.create and setup replace the static state the helpers and tests read (ball,
        // ballHolder, platformGroups, scores).
        Game game = Game.create();
        byte[] s = LegoSoccer.opponentParameters[1];
        // The away side's values come from opponentParameters[1] in the order 0, 2, 1, 3, and the
        // level from teamLevels[1]. Seconds sets the length: in theClockEndsTheMatch, 2 seconds
        // last 40 frames.
        game.setup(0, 1, s[0], s[2], s[1], s[3], LegoSoccer.teamLevels[1], 0, s[4], seconds, true);
        return game;
    }

    /** Runs frames of the game quickly, the keys pressed on the first one and held. */
    private static void run(final Game game, final int frames, int keys) throws Exception
    {
        // Keys go down before the schedule and up after it returns, so they are held for every
        // frame, and run(game, n, 0) just advances n frames. Clearing flag 1 after the last update
        // ends the schedule.
        Phone.press(keys);
        Engine.schedule(new Actor() {
            int n = frames;
            public void update()
            {
                game.update();
                if (--n == 0) setFlag(1, false);
            }
        }, 200, 0);
        Phone.release(keys);
    }

    /** The home kick-off: fire drops the steered ball and the taker takes it. */
    private static void kickOff(Game game) throws Exception
    {
        // One frame with fire held starts the kick-off. Then keyless frames run, up to 40, until
        // someone holds the ball; that must be the user's cursor, with kick-off over.
        run(game, 1, 0x200);
        for (int i = 0; i < 40 && Game.ballHolder == null; i++) run(game, 1, 0);
        assertSame(Game.cursor, Game.ballHolder);
        assertFalse(Game.isKickOff());
    }

    @Test
    public void aMatchIsPlayedToFullTime() throws Exception
    {
        // A 3-second match is played in real time by Game.play. Meanwhile the thread presses right
        // every 100 ms, with fire on every eighth press, for as long as the game's flag 1 is set
        // and at least five times.
        final Game game = match(3);
        Thread user = new Thread() {
            public void run()
            {
                try
                {
                    for (int i = 0; game.hasFlag(1) || i < 5; i++)
                    {
                        Phone.press(i % 8 == 0 ? 0x200 | 0x20 : 0x20);
                        Thread.sleep(100);
                        Phone.release(0x220);
                    }
                }
                catch (Exception e)
                {
                }
            }
        };
        long start = System.currentTimeMillis();
        user.start();
        game.play();
        user.join();
        // Three seconds of clock take at least 2900 ms of real time. Flag 65536 marks the match as
        // finished, as theClockEndsTheMatch shows frame by frame.
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertTrue(game.hasFlag(65536));
        assertFalse(Game.isBallInPlay());
        assertTrue(Game.scores[Game.homeSide] >= 0 && Game.scores[Game.awaySide] >= 0);
        // Painting after full time must work on a 176 by 208 image. After stop, there is no active
        // game.
        game.paint(Image.createImage(176, 208).getGraphics());
        game.stop();
        assertNull(Game.getActive());
    }

    @Test
    public void theClockEndsTheMatch() throws Exception
    {
        // Two seconds are 40 frames: after 39 the match is not over, and the 40th frame ends it.
        // Fire on the finished match then clears flag 1, the flag the real-time test's thread
        // keeps pressing keys for.
        Game game = match(2);
        run(game, 39, 0);
        assertFalse(game.hasFlag(65536));
        run(game, 1, 0);
        assertTrue(game.hasFlag(65536));
        game.setFlag(1, true);
        run(game, 1, 0x200);
        assertFalse(game.hasFlag(1));
    }

    @Test
    public void theBallSticksAndIsKicked() throws Exception
    {
        Game game = match(60);
        kickOff(game);
        // Five frames running right leave the ball ahead of the cursor with no x speed of its own,
        // so it moves with its holder.
        run(game, 5, 0x20);
        Ball ball = Game.ball;
        assertTrue(ball.pos[0] > Game.cursor.pos[0]);
        assertEquals(0, ball.vel[0]);
        // Fire plus right kicks the ball: Platform.fire lets go and launches it at up to 2800 plus
        // 500 per range pickup, more than 1000 here.
        run(game, 1, 0x200 | 0x20);
        assertNull(Game.ballHolder);
        assertTrue(ball.vel[0] > 1000);
    }

    @Test
    public void aGoalCountsAndTheOtherSideKicksOff() throws Exception
    {
        Game game = match(60);
        kickOff(game);
        // Platform.block sets 33554432 and 32768 on every away player for 1000 frames, so none of
        // them can take the ball on its way in.
        for (int i = 0; i < 6; i++) Game.platformGroups[Game.awaySide][i].block(1000);
        Game.ballHolder.detach();
        // The ball starts 30 pixels in from maxX and 20 below ballStartY, and is sent along x at
        // 3000.
        Game.ball.setPosition(Game.maxX - 30 * P, Game.ballStartY + 20 * P, 0);
        Game.ball.launch(3000, 0, 0);
        // Twenty frames take the ball into the goal: a home goal, with the ball out of play.
        run(game, 20, 0);
        assertEquals(1, Game.scores[Game.homeSide]);
        assertEquals(0, Game.scores[Game.awaySide]);
        assertFalse(Game.isBallInPlay());
        // Forty frames later it is kick-off again, taken by the away player at index 4, with the
        // ball back at ballStartX.
        run(game, 40, 0);
        assertTrue(Game.isKickOff());
        assertSame(Game.platformGroups[Game.awaySide][4], Game.kickOffTaker);
        assertEquals(Game.ballStartX, Game.ball.pos[0]);
    }

    /** A long match at the level with every item: no carrier, pair or pickup appears on another item. */
    @Test
    public void itemsAppearClearOfEachOther() throws Exception
    {
        Game game = Game.create();
        byte[] s = LegoSoccer.opponentParameters[1];
        // Level 4 replaces teamLevels[1], and 3600 seconds last far beyond the 20000 frames run
        // here.
        game.setup(0, 1, s[0], s[2], s[1], s[3], 4, 0, s[4], 3600, true);
        // The private static items array is read by reflection; get(null) works because the field
        // is static.
        java.lang.reflect.Field field = Game.class.getDeclaredField("items");
        field.setAccessible(true);
        Item[] items = (Item[]) field.get(null);
        boolean[] shown = new boolean[items.length];
        int appeared = 0, overlaps = 0;
        for (int frame = 0; frame < 20000; frame++)
        {
            // At a kick-off waiting with flag 67108864 set, a frame with fire starts play;
            // otherwise the game just updates.
            if (Game.isKickOff() && game.hasFlag(67108864)) run(game, 1, 0x200);
            else game.update();
            for (int i = 0; i < items.length; i++)
            {
                // a carrier, pair or pickup that appears, against the items on the field (not the
                // shots); 2 pixels short of isClear's reach, as the others move on in the same frame
                Item it = items[i];
                // shown[] makes each item count once, on the frame its flag 1 turns on. A kind 1
                // item must show a frame from 1 to 3.
                if (it.hasFlag(1) && !shown[i] && (it.kind == 1 || it.kind == 2 || it.kind == 5))
                {
                    appeared++;
                    if (it.kind == 1) assertTrue(it.frameIndex >= 1 && it.frameIndex <= 3);
                    for (int j = 0; j < items.length; j++)
                    {
                        // The check skips the item itself, kind 4 items (the shots) and hidden
                        // items. The reach used is the item's frame-1 width less 2 pixels.
                        if (j != i && items[j].kind != 4 && items[j].hasFlag(1) && it.collidesWith(items[j], it.getFrameWidth(1) - 2 * P)) overlaps++;
                    }
                }
                shown[i] = it.hasFlag(1);
            }
        }
        // More than 40 appearances are required, so that zero overlaps covers many cases.
        assertTrue(appeared > 40);
        assertEquals(0, overlaps);
    }

    /** A sprite's extent counts in the view, a path ending high inside a platform hits it, a ball falling back to its start height bounces. */
    @Test
    public void spritesMeetTheViewPlatformsAndGround() throws Exception
    {
        // match is called only for the Game state it sets up; the game itself is not needed here.
        match(60);
        Ball ball = Game.ball;
        int w = ball.getFrameWidth(ball.getFrame());
        // Half the ball's width left of cameraX still counts as on screen, because its extent
        // reaches into the view. Two widths left does not.
        ball.setPosition(Engine.cameraX - w / 2, Engine.cameraY, 0);
        assertTrue(ball.isOnScreen());
        ball.setPosition(Engine.cameraX - 2 * w, Engine.cameraY, 0);
        assertFalse(ball.isOnScreen());
        Platform p = Game.platformGroups[0][0];
        // r is the player's frame width and h seven eighths of his frame height. A path from four
        // widths left, ending half a width left at h above his feet, must hit him.
        int r = p.getFrameWidth(p.getFrame()), h = p.getFrameHeight(p.getFrame()) * 7 / 8;
        ball.setPosition(p.pos[0] - 4 * r, p.pos[1], p.pos[2] + h);
        assertTrue(ball.canHit(p, p.pos[0] - r / 2, p.pos[1], p.pos[2] + h, 0));
        ball.setPosition(0, 0, 0);
        ball.setFlag(32, true);
        ball.vel[2] = -800;
        // The start height is minus (-800 - physics[3]) * physics[0] / 256, the fall this
        // integrate call is expected to make. The ball reaches height 0 in that step and must come
        // out with upward speed.
        ball.pos[2] = (int) -((-800L - ball.physics[3]) * ball.physics[0] >> 8);
        ball.integrate();
        assertTrue(ball.vel[2] > 0);
    }

    @Test
    public void theBackKeyLeavesTheMatch() throws Exception
    {
        final Game game = match(60);
        final boolean[] paused = new boolean[1];
        Thread user = new Thread() {
            public void run()
            {
                try
                {
                    // 300 ms into Game.play, a tap of 0x400 (BACK in MenuTest) must show flag 16,
                    // which is read as paused. A second tap leaves the match, so play returns with
                    // flag 65536 clear.
                    Thread.sleep(300);
                    Phone.tap(0x400);
                    paused[0] = game.hasFlag(16);
                    Phone.tap(0x400);
                }
                catch (Exception e)
                {
                }
            }
        };
        user.start();
        game.play();
        user.join();
        assertTrue(paused[0]);
        assertFalse(game.hasFlag(65536));
        game.stop();
    }
}
