/*
 * Runs the MIDlet inside MicroEmulator's headless host and acts as its user. Key presses, taps and
 * soft-key commands go through the device's DisplayAccess, and each is followed by a short sleep
 * so the MIDlet's own threads can react before the test looks again. The static midlet field, set
 * by start, is what device and menuItem act on, so start must come first in every test. All other
 * checks poll through waitFor, which gives up after 20 seconds.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts OMAI_Karaoke in MicroEmulator's headless host, as the phone does, and acts as its user. */
final class Emulator {
    static OMAI_Karaoke midlet;

    static final String JAD = "src/main/jad/OMAI_Karaoke.jad";

    /** Starts a new instance, with empty record stores, in place of the one before. */
    static OMAI_Karaoke start() {
        return start(JAD);
    }

    /** Starts a new instance with the attributes of this descriptor. */
    static OMAI_Karaoke start(String jad) {
        // Remembers the MIDlet running before, if any, so the wait below can tell the new instance
        // from the old one.
        Object before = MIDletBridge.getCurrentMIDlet();
        System.setProperty("java.awt.headless", "true");
        // --rms memory keeps record stores in memory, so each start begins with none. The cast to
        // OMAI_Karaoke below holds only if the MIDlet's classes come from the test's class loader,
        // which --appclassloader system asks for.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "OMAI_Karaoke", "--propertiesjad", jad});
        // Both conditions must hold: the current MIDlet is the new one, and it already shows its
        // MenuCanvas, so callers always begin at the main menu.
        waitFor("the main menu", () -> MIDletBridge.getCurrentMIDlet() != before
                && current() instanceof MenuCanvas);
        midlet = (OMAI_Karaoke) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Displayable current() {
        // Reads the display of whichever MIDlet is current rather than the midlet field, so it
        // works inside start before that field is set.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static DisplayAccess device() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static void game(int action) {
        // Throws ClassCastException unless the current screen is a Canvas. The key code comes from
        // that Canvas, so it follows the device's own key mapping.
        key(((Canvas) current()).getKeyCode(action));
    }

    static void key(int code) {
        // The 60 ms hold, and the 250 ms after release, give the MIDlet's key handling time to run
        // before the next step.
        device().keyPressed(code);
        pause(60);
        device().keyReleased(code);
        pause(250);
    }

    /** Taps the screen at x, y: presses and releases there. */
    static void tap(int x, int y) {
        // Press and release land on the same point with no gap between them, then 300 ms pass
        // before the caller checks the result.
        device().pointerPressed(x, y);
        device().pointerReleased(x, y);
        pause(300);
    }

    /** Chooses the command with this label on the current screen, as its soft key does. */
    static void command(String label) {
        Displayable screen = current();
        try {
            // MIDP's Displayable has no public way to list its commands, so MicroEmulator's
            // getCommands is called through reflection, and it returns a Vector.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(screen))
                if (((Command) c).getLabel().equals(label)) {
                    device().commandAction((Command) c, screen);
                    pause(300);
                    return;
                }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Opens the main menu's item by moving the highlight with UP/DOWN and pressing FIRE. */
    static void menuItem(int item) {
        MenuCanvas menu = midlet.mainMenu;
        // Reads selectedItem again after each key and always steps toward the target without
        // wrapping; going from item 0 to item 2 sends DOWN, DOWN, then FIRE.
        while (menu.selectedItem != item)
            game(menu.selectedItem < item ? Canvas.DOWN : Canvas.UP);
        game(Canvas.FIRE);
        // Returns only once a screen other than the menu is current.
        waitFor("item " + item + " to open", () -> current() != menu);
    }

    static List<String> entries(javax.microedition.lcdui.List list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            names.add(list.getString(i));
        return names;
    }

    /**
     * Creates the store if it is missing and appends the record; in a new store that record gets
     * id 1.
     */
    static void store(String name, byte[] record) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses, and
            // setAccessible lets private fields be read.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms, and once 20 s have passed it fails with a message naming the thing it
        // waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
