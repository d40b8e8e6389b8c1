/*
 * Checks that the game's resource packs and string tables load inside a headless emulated phone.
 * The device starts once before the tests. Each pack is then opened through a fresh GameStore, and
 * sprite sheets are fetched by id and checked for frame count and image width. Strings are checked
 * for every language, and a missing pack must raise IOException. GameStore.strings is static, so
 * loading a language changes what later code sees.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        // Phone.device returns at once when already set up; otherwise it builds the device with an
        // in-memory record store and loads language 0's strings.
        Phone.device();
    }

    /** Each pair is a sheet id and the frames its callers draw. */
    private static void assertSheets(String pack, int[][] frames) throws Exception
    {
        GameStore store = new GameStore();
        store.loadResource(pack, true);
        for (int i = 0; i < frames.length; i++)
        {
            SpriteSheet sheet = store.loadSprite(frames[i][0]);
            assertNotNull(pack + " " + frames[i][0], sheet);
            assertTrue(pack + " " + frames[i][0], sheet.frameCount >= frames[i][1]);
            // The second number is a count, so its last frame sits at count minus one: for { 4, 3
            // } this checks images[2].
            assertTrue(sheet.images[frames[i][1] - 1].getWidth() > 0);
        }
        assertEquals(-1, Engine.getProgress());
    }

    @Test
    public void packsHoldTheSheetsTheirCallersDraw() throws Exception
    {
        // splash: logo frames slide in one by one, background frames 1 and 3
        assertSheets("/Splash.pak", new int[][] { { 0, 2 }, { 4, 3 } });
        // menu: logo, five team emblems, five formation pictures, the font
        assertSheets("/Menu.pak", new int[][] { { 0, 1 }, { 1, 5 }, { 2, 5 }, { 3, 1 } });
        assertSheets("/Trophy.pak", new int[][] { { 0, 1 } });
        // match: items 1 and 2 with their animations, ball, marker, five pickups, ten help icons
        assertSheets("/Game.pak", new int[][] { { 1, 4 }, { 2, 4 }, { 4, 2 }, { 8, 1 }, { 9, 5 }, { 12, 10 } });
        GameStore store = new GameStore();
        store.loadResource("/Game.pak", false);
        assertEquals(3, store.loadSprite(1).animationRates.length);
        assertEquals(2, store.loadSprite(2).animationRates.length);
    }

    @Test
    public void everyLanguageLoadsAllStrings()
    {
        assertTrue(GameStore.languageCount >= 2);
        for (int lang = 0; lang < GameStore.languageCount; lang++)
        {
            GameStore.loadStrings(lang);
            for (int i = 0; i < GameStore.strings.length; i++)
            {
                assertNotNull(lang + ":" + i, GameStore.strings[i]);
                assertTrue(lang + ":" + i, GameStore.strings[i].length() > 0);
            }
            // Index 10 must hold a line break after its first character.
            assertTrue(GameStore.strings[10].indexOf('\n') > 0);
        }
        // Reloading language 0 leaves the shared strings as the device set them up.
        GameStore.loadStrings(0);
        assertEquals("English", GameStore.strings[0]);
    }

    @Test(expected = java.io.IOException.class)
    public void aMissingPackFails() throws Exception
    {
        new GameStore().loadResource("/None.pak", false);
    }
}
