/*
 * Unit tests of Engine's static helpers: key codes turned into direction and fire bits, and
 * keyDirection's mapping of those bits to Engine.directions; the one-frame life of newly pressed
 * keys across Engine.schedule; text wrapping by pixel width; path-against-plane intersection,
 * segment and distance tests; vector scaling, random ranges, and rectangle and circle lookups.
 * Phone.device is called once before any test. Each test then calls Engine directly, except the
 * key-timing test, which runs a scheduled Actor while Phone holds a key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest
{
    /**
     * JUnit runs this once for the class, before the first test, so every Engine call below comes
     * after Phone.device.
     */
    @BeforeClass
    public static void phone() throws Exception
    {
        Phone.device();
    }

    @Test
    public void keysBecomeBitsAndDirections()
    {
        // Key codes -6 and -7 with no game action give the fire bit 0x200 and the bit 0x400, which
        // MenuTest names BACK.
        assertEquals(0x200, Engine.keyBits(-6, 0));
        assertEquals(0x400, Engine.keyBits(-7, 0));
        // With a game action given, the action decides the bit: LEFT gives 0x04, RIGHT 0x20 and
        // FIRE 0x200, while GAME_A gives no bit.
        assertEquals(0x04, Engine.keyBits(Engine.KEY_NUM4, Engine.LEFT));
        assertEquals(0x20, Engine.keyBits(Engine.KEY_NUM6, Engine.RIGHT));
        assertEquals(0x200, Engine.keyBits(Engine.KEY_NUM5, Engine.FIRE));
        assertEquals(0, Engine.keyBits(Engine.KEY_NUM1, Engine.GAME_A));
        // the keypad without game actions: 2 and 8 move, 5 fires
        assertEquals(0x02, Engine.keyBits(Engine.KEY_NUM2, 0));
        assertEquals(0x40, Engine.keyBits(Engine.KEY_NUM8, 0));
        assertEquals(0x200, Engine.keyBits(Engine.KEY_NUM5, 0));
        // up and right together is the diagonal; opposite keys cancel to none
        int d = Engine.keyDirection(0x02 | 0x20);
        assertEquals(71, Engine.directions[d][0]);
        assertEquals(-71, Engine.directions[d][1]);
        // Left plus right cancel, and the fire bit alone is no direction; both give -1, and
        // Platform.runTo keeps its old heading on that -1.
        assertEquals(-1, Engine.keyDirection(0x04 | 0x20));
        assertEquals(-1, Engine.keyDirection(0x200));
    }

    @Test
    public void newlyPressedKeysLastOneFrame() throws Exception
    {
        // The Actor records Engine.getPressedKeys on its first two updates and clears its flag 1
        // after the second; GameTest's run uses the same step to stop after a set number of
        // frames.
        final Actor actor = new Actor() {
            int frame;
            int[] seen = new int[2];
            public void update()
            {
                seen[frame] = Engine.getPressedKeys();
                if (++frame == 2) setFlag(1, false);
            }
            public String toString() { return seen[0] + "," + seen[1]; }
        };
        // The key goes down before the schedule and up only after it returns, so it is held in
        // both frames. The expected 64,0 means getPressedKeys reports 0x40 (64) in the first frame
        // only, and getKeys is 0 after the release.
        Phone.press(0x40);
        Engine.schedule(actor, 50, 0);
        Phone.release(0x40);
        assertEquals("64,0", actor.toString());
        assertEquals(0, Engine.getKeys());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines()
    {
        // The width limit is the pixel width of "one two th" in font 0, so the first line can hold
        // "one two" but not "one two three". Every line must fit that width, and the forced
        // newline leaves "end" alone on the last line.
        String[] lines = Engine.wrapText("one two three four five six seven\nend", 0, Engine.stringWidth("one two th", 0));
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], Engine.stringWidth(lines[i], 0) <= Engine.stringWidth("one two th", 0));
        assertEquals("one two", lines[0]);
        assertEquals("end", lines[lines.length - 1]);
        // Text that fits stays one line, and two newlines in a row give an empty line between a
        // and b.
        assertArrayEquals(new String[] { "short" }, Engine.wrapText("short", 0, 500));
        assertArrayEquals(new String[] { "a", "", "b" }, Engine.wrapText("a\n\nb", 0, 500));
    }

    @Test
    public void pathsHitPlanesOnlyWhenTheyCrossThem()
    {
        int[] out = new int[3];
        // The plane is given as two corners, each as x, y, z: a wall at x 1000 from y 0 to 5000,
        // rising from height 0 to 2000.
        int[] wall = { 1000, 0, 0, 1000, 5000, 2000 };
        // from x 500 to 1500 at y 2500 crosses the wall at x 1000
        assertTrue(Engine.findIntersection(1500, 2500, 0, 500, 2500, 0, 256, wall, out));
        // The hit point takes the wall's x and the path's y and z: 1000, 2500, 0.
        assertArrayEquals(new int[] { 1000, 2500, 0 }, out);
        // beside the wall, stopping short of it, and leaving it from its face
        assertFalse(Engine.findIntersection(1500, 6000, 0, 500, 6000, 0, 256, wall, out));
        assertFalse(Engine.findIntersection(900, 2500, 0, 500, 2500, 0, 256, wall, out));
        assertFalse(Engine.findIntersection(1500, 2500, 0, 1000, 2500, 0, 256, wall, out));
        // over the top of it; under a raised bar unless the sprite is tall enough to reach it
        assertFalse(Engine.findIntersection(1500, 2500, 3000, 500, 2500, 3000, 256, wall, out));
        // The bar spans heights 1000 to 2000. A path at height 0 with a reach of 256 stays below
        // the bar's bottom, while a reach of 1500 gets past it.
        int[] bar = { 1000, 0, 1000, 1000, 5000, 2000 };
        assertFalse(Engine.findIntersection(1500, 2500, 0, 500, 2500, 0, 256, bar, out));
        assertTrue(Engine.findIntersection(1500, 2500, 0, 500, 2500, 0, 1500, bar, out));

        int[] hit = new int[2];
        // The expected point 0, 200 is where the line from -100, 300 to 100, 100 meets x 0,
        // halfway along. The next call has ten times the y values, meets x 0 at 2000, and reports
        // no crossing.
        assertTrue(Engine.edgeCrossing(-100, 300, 100, 100, 0, 0, 1000, hit));
        assertArrayEquals(new int[] { 0, 200 }, hit);
        assertFalse(Engine.edgeCrossing(-100, 3000, 100, 1000, 0, 0, 1000, hit));

        // The limit is 100. The point 500, 90 lies 90 from the segment from 0,0 to 1000,0 and
        // counts; the point 500, 110 lies 110 away and does not.
        assertTrue(Engine.nearSegment(500, 90, 0, 0, 1000, 0, 100L));
        assertFalse(Engine.nearSegment(500, 110, 0, 0, 1000, 0, 100L));
        // An offset of 300, 400, 0 is exactly 500 long, so the limit itself counts as within. A z
        // of 1 makes the length just over 500.
        assertTrue(Engine.withinDistance(0, 0, 0, 300, 400, 0, 500));
        assertFalse(Engine.withinDistance(0, 0, 0, 300, 400, 1, 500));
    }

    @Test
    public void vectorsRandomsAndRectangles()
    {
        // Scaling 300, 400 (length 500) to 1000 doubles each part to 600, 800. A zero vector has
        // no direction and stays zero.
        int[] v = { 300, 400, 0 };
        Engine.setLength(v, 1000);
        assertArrayEquals(new int[] { 600, 800, 0 }, v);
        int[] zero = { 0, 0, 0 };
        Engine.setLength(zero, 1000);
        assertArrayEquals(new int[3], zero);
        assertEquals(500, Engine.length(300, 0, 400));
        for (int i = 0; i < 100; i++)
        {
            // Both ends of the range are inclusive: each of 100 draws must be 1 or 2, and the
            // range 500..500 gives 500.
            int r = Engine.randomRange(1, 2);
            assertTrue(r == 1 || r == 2);
        }
        assertEquals(500, Engine.randomRange(500, 500));

        // Boxes are two corners each. A rectangle from 550 to 560 lies in box 1, and one from 200
        // to 300 lies in none. With 1 as the last argument, box 0 is not found for 50 to 60.
        int[][] boxes = { { 0, 0, 0, 100, 100, 0 }, { 500, 500, 0, 600, 600, 0 } };
        assertEquals(1, Engine.findRect(550, 550, 560, 560, boxes, 0));
        assertEquals(-1, Engine.findRect(200, 200, 300, 300, boxes, 0));
        assertEquals(-1, Engine.findRect(50, 50, 60, 60, boxes, 1));
        // The point 900, 0 is 100 from the second point, inside radius 150, so a count of 2 finds
        // it. With a count of 1, only 0, 0 is checked, which is 900 away.
        int[][] points = { { 0, 0, 0 }, { 1000, 0, 0 } };
        assertTrue(Engine.overlapCircle(900, 0, 0, points, 2, 0, 150));
        assertFalse(Engine.overlapCircle(900, 0, 0, points, 1, 0, 150));
    }
}
