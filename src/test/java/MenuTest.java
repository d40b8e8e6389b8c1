/*
 * Drives the running midlet through its menus with Phone's key taps and reads menu state by
 * reflection. start launches the midlet and taps fire until the main menu waits. waiting returns
 * the current GameMenu only while it is active, at level 8 and not closing, and is tells screens
 * apart by their widgets. await polls is for up to ten seconds, key taps and then awaits, and
 * choose walks the main-menu focus to an index and fires. The tests run in name order: the record
 * and option rules come first, through the private updateRecord and getRecordStatus. Each menu
 * test starts from the main menu the one before returns to, and the last one exits the midlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus as a user reaches them from the main menu, and the record and option rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Key bits as Phone taps them; these are the bits EngineTest expects keyBits to give.
     */
    static final int UP = 0x02, LEFT = 0x04, RIGHT = 0x20, DOWN = 0x40, FIRE = 0x200, BACK = 0x400;
    /**
     * Screen ids for is. ANY matches any focus, MAIN is the main menu and TEXT is a question.
     * Other screens are named by their first widget's index.
     */
    static final int ANY = 999, MAIN = -1, TEXT = -2;
    static LegoSoccer midlet;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.midlet();
        midlet = Engine.instance;
        // skip the intro screens until the main menu waits
        for (int i = 0; i < 200 && !is(waiting(), MAIN, ANY); i++)
        {
            Phone.tap(FIRE);
            Thread.sleep(150);
        }
        await(MAIN, ANY);
    }

    static Object get(Object o, String name) throws Exception
    {
        // getDeclaredField on the runtime class finds private fields of that class but not
        // inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int num(Object o, String name) throws Exception { return ((Number) get(o, name)).intValue(); }

    static Object call(String name, Object[] args) throws Exception
    {
        // Every argument is taken as an int parameter, so only methods whose parameters are all
        // int can be called this way; invoke unboxes the Integer arguments.
        Class[] types = new Class[args.length];
        java.util.Arrays.fill(types, int.class);
        Method m = LegoSoccer.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(midlet, args);
    }

    /**
     * updateRecord's boolean result as 1 or 0; status unboxes getRecordStatus's short.
     */
    static int record(int match, int score, int against) throws Exception { return ((Boolean) call("updateRecord", new Object[] { match, score, against })).booleanValue() ? 1 : 0; }
    static int status(int match) throws Exception { return ((Short) call("getRecordStatus", new Object[] { match })).intValue(); }
    static byte[] records() throws Exception { return (byte[]) get(midlet, "records"); }

    static void freshRecords() throws Exception
    {
        // After every record byte is set to -1, a call with match -1 follows; a_recordRules then
        // expects firstMatchNotWon to be 0.
        java.util.Arrays.fill(records(), (byte) -1);
        record(-1, 0, 0);
    }

    static GameMenu waiting() throws Exception
    {
        Actor a = Engine.getCurrentActor();
        // Only an active GameMenu (flag 1) counts, and only at level 8 and not closing. A menu at
        // any other level, or one that is closing, reads as null.
        if (!(a instanceof GameMenu) || !a.hasFlag(1)) return null;
        return num(a, "level") == 8 && !((Boolean) get(a, "closing")).booleanValue() ? (GameMenu) a : null;
    }

    static Widget[] widgets(GameMenu m) throws Exception { return (Widget[]) get(m, "widgets"); }

    /** Screen: MAIN, TEXT (a question) or the string id of the first widget; key: the focused widget's id. */
    static boolean is(GameMenu m, int screen, int key) throws Exception
    {
        if (m == null) return false;
        Widget[] w = widgets(m);
        // The main menu is known by its widget array being menuItems itself. A first widget of
        // type 4 marks a question; any other screen is named by its first widget's index.
        int id = w == midlet.menuItems ? MAIN : num(w[0], "type") == 4 ? TEXT : num(w[0], "index");
        // Any key other than ANY also needs a focused widget with that id.
        return id == screen && (key == ANY || (m.selected != null && m.selected.id == key));
    }

    static GameMenu await(final int screen, final int key) throws Exception
    {
        // The assertion message names the wanted screen and key when ten seconds pass without a
        // match.
        assertTrue("screen " + screen + " key " + key, Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception { return is(waiting(), screen, key); }
        }, 10000));
        return waiting();
    }

    static GameMenu key(int bits, int screen, int key) throws Exception
    {
        Phone.tap(bits);
        return await(screen, key);
    }

    static String[] lines(Widget w) throws Exception { return (String[]) get(w, "content"); }

    static void choose(int index) throws Exception
    {
        GameMenu m = await(MAIN, ANY);
        while (m.selectedIndex != index) m = key(m.selectedIndex < index ? DOWN : UP, MAIN, ANY);
        Phone.tap(FIRE);
    }

    @Test
    public void a_recordRules() throws Exception
    {
        freshRecords();
        // While firstMatchNotWon is 0, match 3 has status 64 and match 4 has status 63.
        assertEquals(0, num(midlet, "firstMatchNotWon"));
        assertEquals(64, status(3));
        assertEquals(63, status(4));
        assertEquals(0, record(0, 2, 1));
        // 65 is the status of a won match, 66 of a lost one and 67 of a draw; e_friendlyMatch's
        // result screen uses the same ids.
        assertEquals(65, status(0));
        // kept unless the goal difference gets better
        record(0, 3, 2);
        // 3 - 2 ties the goal difference of 1 and 0 - 4 is worse, so the stored 2 - 1 stays.
        record(0, 0, 4);
        assertArrayEquals(new byte[] { 2, 1 }, new byte[] { records()[0], records()[1] });
        // 3 - 1 has a difference of 2, better than 1, so it replaces the record.
        record(0, 3, 1);
        assertEquals(3, records()[0]);
        record(1, 1, 1);
        record(2, 0, 1);
        assertEquals(67, status(1));
        assertEquals(66, status(2));
        // The draw in match 1 makes match 1 the first not won.
        assertEquals(1, num(midlet, "firstMatchNotWon"));
        record(1, 2, 0);
        // Only the win in match 3 makes updateRecord report 1, and firstMatchNotWon then moves to
        // 4.
        assertEquals(0, record(2, 2, 0));
        assertEquals(1, record(3, 1, 0));
        assertEquals(4, num(midlet, "firstMatchNotWon"));
        assertEquals(63, status(8));
        // After fillRecords(4, 99), firstMatchNotWon reads 16, the number of tournament pages
        // d_tournament walks before screen 71.
        midlet.fillRecords(4, 99);
        assertEquals(16, num(midlet, "firstMatchNotWon"));
        freshRecords();
    }

    @Test
    public void b_optionRules() throws Exception
    {
        // Option tables are short arrays. onOff has two entries, so its valid values are 0 and 1.
        // The range table, going by these checks, allows 0 to 4, and lang gives one value per
        // language.
        short[] onOff = { 16, 17 }, range = { -100, 5, 1, 1 }, lang = { -101 };
        assertTrue(GameStore.isValid(onOff, 1));
        assertFalse(GameStore.isValid(onOff, 2) || GameStore.isValid(range, 5) || GameStore.isValid(range, -1) || GameStore.isValid(null, 0));
        assertEquals(GameStore.languageCount > 1, GameStore.isValid(lang, 1));
        // With true, step goes down and wraps 0 to 4; with false it goes up and wraps the last
        // value to 0.
        assertEquals(4, GameStore.step(range, 0, true));
        assertEquals(0, GameStore.step(onOff, 1, false));
        assertEquals(0, GameStore.step(lang, GameStore.languageCount - 1, false));
        // option 5 is not offered and does nothing else
        assertFalse(GameStore.setOption(5, GameStore.getOption(5)));
        assertFalse(GameStore.setOption(5, 2));
        // Setting option 5 to its current value or to 2 returns false; setting it to 1 returns
        // true and stores 1.
        assertTrue(GameStore.setOption(5, 1));
        assertEquals(1, GameStore.getOption(5));
        // kept after a restart as startApp loads them, the rotation in force on the new screen
        GameStore.setOption(4, 1);
        // The chosen options are copied, then options is cleared, rotation is reset and the static
        // canvas field is nulled. loadOptions must bring back the same bytes, and rightX must
        // exceed originY on the screen getDisplayable gives.
        byte[] chosen = (byte[]) GameStore.options.clone();
        GameStore.options = new byte[chosen.length];
        Engine.setRotation((byte) 0);
        Field canvas = Engine.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        canvas.set(null, null);
        GameStore.loadOptions(midlet);
        Engine.getDisplayable();
        assertArrayEquals(chosen, GameStore.options);
        assertTrue(Engine.rightX > Engine.originY);
        // defaults come from the JAD property
        GameStore.loadDefaults(midlet);
        // Each offered option's default must match the digit at its index in the JAD property.
        String jad = midlet.getAppProperty("Kiloo-options");
        for (int i = 0; i < GameStore.options.length; i++)
            if (GameStore.optionTables[i] != null) assertEquals(jad.charAt(i) - '0', GameStore.getOption(i));
        // saved options of another length are ignored
        GameStore.setOption(5, 1);
        RecordStore rs = RecordStore.openRecordStore("options", true);
        // The options record is overwritten with three bytes, a length that does not match, and
        // after loading, option 5 reads 0 again.
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), new byte[3], 0, 3);
        rs.closeRecordStore();
        GameStore.loadOptions(midlet);
        assertEquals(0, GameStore.getOption(5));
        // a values record without '=' loads, and the store is closed after
        rs = RecordStore.openRecordStore("values", true);
        rs.addRecord(new byte[] { 'x' }, 0, 1);
        rs.closeRecordStore();
        GameStore.loadValues(false);
        RecordStore.deleteRecordStore("values");
    }

    @Test
    public void c_mainMenu() throws Exception
    {
        GameMenu m = await(MAIN, ANY);
        // The main menu has six widgets, each with flag 4.
        assertEquals(6, widgets(m).length);
        for (int i = 0; i < 6; i++) assertTrue(widgets(m)[i].hasFlag(4));
        // focus wraps at the ends
        while (m.selectedIndex != 0) m = key(UP, MAIN, ANY);
        // UP from index 0 wraps to the last widget, 5.
        m = key(UP, MAIN, ANY);
        assertEquals(5, m.selectedIndex);
        // Choice 4 opens screen 3, the one h_about reads. Back returns with the focus still on 4,
        // and that widget carries flag 8.
        choose(4);
        await(3, ANY);
        key(BACK, MAIN, ANY);
        assertEquals(4, waiting().selectedIndex);
        assertTrue(waiting().selected.hasFlag(8));
    }

    static int page(GameMenu m) throws Exception
    {
        Widget[] w = widgets(m);
        // Screen 71 counts as page 16. Otherwise the page is the number before the first dot of
        // widget 1's title, minus one, so a title beginning "5." is page 4.
        if (is(m, 71, ANY)) return 16;
        String title = lines(w[1])[0];
        return Integer.parseInt(title.substring(0, title.indexOf('.'))) - 1;
    }

    @Test
    public void d_tournament() throws Exception
    {
        freshRecords();
        record(0, 2, 1);
        choose(0);
        GameMenu m = await(1, ANY);
        // With match 0 won, the tournament opens on page 1, the first match not won, and its
        // confirmAction is -20, the same as the friendly start screen's.
        assertEquals(1, page(m));
        assertEquals(-20, num(m, "confirmAction"));
        m = key(LEFT, 1, ANY);
        assertEquals(0, page(m));
        // Page 0 shows the won match: status 65 and its score 2 - 1.
        assertEquals(65, num(widgets(m)[4], "index"));
        assertEquals("2 - 1", lines(widgets(m)[5])[0]);
        // Left from page 0 wraps to screen 71, whose confirmAction is -1.
        m = key(LEFT, 71, ANY);
        assertEquals(-1, num(m, "confirmAction"));
        // Right walks pages 0 to 15 and then screen 71. Widget 3 on each page shows the start of
        // string 36 plus matchParameters[i][6]. Page 4 has status 63 and confirmAction -1 here.
        for (int i = 0; i < 17; i++)
        {
            m = key(RIGHT, i < 16 ? 1 : 71, ANY);
            assertEquals(i, page(m));
            if (i < 16) assertTrue(GameStore.strings[36 + LegoSoccer.matchParameters[i][6]].startsWith(lines(widgets(m)[3])[0]));
            if (i == 4) assertEquals(63, num(widgets(m)[4], "index"));
            if (i == 4) assertEquals(-1, num(m, "confirmAction"));
        }
        // Right from screen 71 wraps to page 0.
        assertEquals(0, page(key(RIGHT, 1, ANY)));
        key(BACK, MAIN, ANY);
        freshRecords();
    }

    @Test
    public void e_friendlyMatch() throws Exception
    {
        choose(1);
        // The friendly screen opens focused on the widget with id 3, and its widget 2 has id 7.
        GameMenu m = await(2, 3);
        assertEquals(7, widgets(m)[2].id);
        int difficulty = GameStore.getOption(3);
        // Right and left step option 3 through three values with wrap, as (difficulty + 1) % 3
        // shows.
        key(RIGHT, 2, 3);
        assertEquals((difficulty + 1) % 3, GameStore.getOption(3));
        key(LEFT, 2, 3);
        assertEquals(difficulty, GameStore.getOption(3));
        key(FIRE, 2, 20);
        // Fire moves the focus to id 20, where right selects entry 1.
        assertEquals(1, key(RIGHT, 2, 20).selected.selected);
        m = key(FIRE, 2, 21);
        // The first content array of the widget with id 21 must not contain 27.
        short[] rest = (short[]) ((Object[]) get(m.selected, "content"))[0];
        for (int i = 0; i < rest.length; i++) assertTrue(rest[i] != 27);
        key(BACK, 2, 20);
        key(RIGHT, 2, 20);
        key(FIRE, 2, 21);
        // Back, right, fire and fire reach the start screen, whose confirmAction is -20; the next
        // fire starts a game within 20 seconds.
        m = key(FIRE, 2, 22);
        assertEquals(-20, num(m, "confirmAction"));
        Phone.tap(FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() { return Game.getActive() != null && Game.getActive().hasFlag(1); }
        }, 20000));
        // the user's Blue Sharks in blue against the Red Rockets in red
        assertSame(Game.sheets[3], Game.platformGroups[Game.homeSide][0].sheet);
        assertSame(Game.sheets[0], Game.platformGroups[Game.awaySide][0].sheet);
        // the clock runs out at once; a finished match shows its result before the main menu
        Game game = Game.getActive();
        Field clock = Game.class.getDeclaredField("clock");
        clock.setAccessible(true);
        // The private clock, set to 1, makes the match end within the wait.
        clock.setInt(game, 1);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() { return Game.getActive().hasFlag(65536); }
        }, 10000));
        int home = Game.scores[Game.homeSide], away = Game.scores[Game.awaySide];
        // The result screen's id follows the score, 65 won, 67 drawn and 66 lost, and its widget 1
        // shows "home - away".
        m = key(FIRE, home > away ? 65 : home == away ? 67 : 66, ANY);
        assertEquals(home + " - " + away, lines(widgets(m)[1])[0]);
        key(FIRE, MAIN, ANY);
    }

    @Test
    public void f_howToPlay() throws Exception
    {
        choose(2);
        GameMenu m = await(89, ANY);
        // The how-to-play page has no focused widget. Holding down for 600 ms must scroll it past
        // 20.
        assertNull(m.selected);
        assertEquals(0, num(m, "scroll"));
        Phone.press(DOWN);
        Thread.sleep(600);
        Phone.release(DOWN);
        assertTrue(num(m, "scroll") > 20);
        key(BACK, MAIN, ANY);
    }

    @Test
    public void g_options() throws Exception
    {
        choose(3);
        GameMenu m = await(7, 0);
        int offered = 1, languages = 0;
        // One widget per enabled option, plus the first. The language widget, id 8, appears only
        // when there is more than one language.
        for (int i = 0; i < GameStore.optionEnabled.length; i++) offered += GameStore.optionEnabled[i] ? 1 : 0;
        for (int i = 1; i < widgets(m).length; i++) languages += widgets(m)[i].id == 8 ? 1 : 0;
        assertEquals(offered, widgets(m).length);
        assertEquals(GameStore.languageCount > 1 ? 1 : 0, languages);
        m = key(DOWN, 7, 1);
        int volume = GameStore.getOption(1);
        // Right on the volume widget, id 1, steps option 1 through five values with wrap, and the
        // widget shows the new value.
        m = key(RIGHT, 7, 1);
        assertEquals((volume + 1) % 5, GameStore.getOption(1));
        assertEquals(GameStore.getOption(1), m.selected.selected);
        // A stored match makes the reset visible in records()[0].
        record(0, 1, 0);
        while (m.selected.id != 9) m = key(DOWN, 7, ANY);
        // no keeps everything, yes resets records and options
        key(FIRE, TEXT, ANY);
        // The question for id 9 has backAction -22; back keeps the changed volume.
        assertEquals(-22, num(waiting(), "backAction"));
        key(BACK, 7, 9);
        assertEquals((volume + 1) % 5, GameStore.getOption(1));
        key(FIRE, TEXT, ANY);
        // Yes restores option 1's default, clears record 0 to -1, and the volume widget shows the
        // default.
        m = key(FIRE, 7, 9);
        assertEquals(GameStore.defaultOptions[1], GameStore.getOption(1));
        assertEquals(-1, records()[0]);
        for (int i = 1; i < widgets(m).length; i++)
            if (widgets(m)[i].id == 1) assertEquals(GameStore.defaultOptions[1], widgets(m)[i].selected);
        key(BACK, MAIN, ANY);
    }

    @Test
    public void h_about() throws Exception
    {
        choose(4);
        GameMenu m = await(3, ANY);
        // The about text must contain the MIDlet-Version property and one more JAD property.
        String text = String.join(" ", lines(widgets(m)[1]));
        assertTrue(text, text.contains(midlet.getAppProperty("MIDlet-Version")));
        assertTrue(text, text.contains(midlet.getAppProperty("Kiloo-src")));
        key(BACK, MAIN, ANY);
    }

    @Test
    public void i_exit() throws Exception
    {
        choose(5);
        await(TEXT, ANY);
        // Back from the exit question returns to the main menu, focused on 0. A second exit
        // followed by fire sets the midlet's destroyed field within 15 seconds.
        assertEquals(0, key(BACK, MAIN, ANY).selectedIndex);
        choose(5);
        await(TEXT, ANY);
        Phone.tap(FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception { return ((Boolean) get(midlet, "destroyed")).booleanValue(); }
        }, 15000));
    }
}
