import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for the tests: MicroEmulator's device without a window, and the MIDlet in it.
 * Each test class runs in a JVM of its own, so each starts the phone once.
 */
final class Phone
{
    interface Condition
    {
        boolean holds() throws Exception;
    }

    private static final String JAD = "target/LegoSoccer.jad";
    private static boolean ready;

    /** The device (images, fonts, record store in memory) with the first language loaded. */
    static synchronized void device() throws Exception
    {
        // device() and midlet() share this flag, so whichever runs first decides the setup for the
        // whole JVM and the other returns at once.
        if (ready) return;
        Headless headless = new Headless();
        // Starting the emulator's parameters through its private field sets up the device without
        // launching any MIDlet.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        // A growable copy, since Arrays.asList alone gives a fixed-size list.
        List params = new ArrayList(Arrays.asList(new String[] { "--rms", "memory" }));
        ((Common) field.get(headless)).initParams(params,
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        GameStore.loadStrings(0);
        ready = true;
    }

    /** Starts the LegoSoccer MIDlet in the device, sharing this JVM's classes. */
    static synchronized void midlet() throws Exception
    {
        if (ready) return;
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", JAD, "LegoSoccer" });
        // Set before waiting, so a slow start that times out never launches a second MIDlet.
        ready = true;
        waitFor(new Condition() {
            public boolean holds() { return Engine.instance != null; }
        }, 10000);
    }

    private static void keys(String name, int bits, boolean on) throws Exception
    {
        Field field = Engine.class.getDeclaredField(name);
        field.setAccessible(true);
        int value = field.getInt(null);
        // Sets or clears only the given bits and leaves other keys in the field as they were.
        field.setInt(null, on ? value | bits : value & ~bits);
    }

    /** Holds the keys down; the next frame sees them newly pressed. */
    static void press(int bits) throws Exception
    {
        keys("heldKeys", bits, true);
        // release() clears only heldKeys, so the latched bits stay set after the key goes up.
        keys("latchedKeys", bits, true);
    }

    static void release(int bits) throws Exception
    {
        keys("heldKeys", bits, false);
    }

    /** Presses and lets go after a few frames. */
    static void tap(int bits) throws Exception
    {
        press(bits);
        Thread.sleep(120);
        release(bits);
        Thread.sleep(60);
    }

    /** Waits until the condition holds; false when it still fails after ms milliseconds. */
    static boolean waitFor(Condition condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds())
        {
            // The condition is checked before the deadline, so it is tried at least once even when
            // ms is 0.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
