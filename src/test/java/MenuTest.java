/*
 * Drives the main menu of a freshly started MIDlet through its five items, and checks the screens
 * and record stores each one leaves behind. Items are reached through Emulator.menuItem, which
 * moves the highlight and presses FIRE, or by tapping the screen. Since every test starts its own
 * MIDlet with empty in-memory stores, songs are planted with Emulator.store just before they are
 * needed.
 */
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Start, Song list, Manage downloaded songs, Help and Exit, reached from the main menu. */
public class MenuTest {
    private OMAI_Karaoke midlet;

    @Before
    public void start() {
        midlet = Emulator.start();
    }

    @Test
    public void startShowsTheMenuAndWritesTheFirstRunStores() {
        assertSame(midlet.mainMenu, Emulator.current());
        assertTrue(asList(RecordStore.listRecordStores()).containsAll(asList("OMAI_ver", "OMAI_config")));
    }

    @Test
    public void aResumeAfterAPauseKeepsTheScreens() throws Exception {
        // Calls pauseApp and then startApp, as the platform does around an interruption. The same
        // MenuCanvas must come back as the current screen, so resuming builds no new menu.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        MenuCanvas menu = midlet.mainMenu;
        phone.pauseApp();
        phone.startApp();
        Emulator.pause(300);
        assertSame(menu, midlet.mainMenu);
        assertSame(menu, Emulator.current());
    }

    @Test
    public void songListShowsBundledAndDownloadedSongsSortedInLowerCase() throws Exception {
        // A downloaded song is a record store named after it. In lower case, Brother John sorts
        // ahead of the bundled rowboat and twinkle.
        Emulator.store("Brother John", new byte[] {0});
        Emulator.menuItem(0);
        List list = (List) Emulator.current();
        assertEquals(asList("brother john", "rowboat", "twinkle"), Emulator.entries(list));
        assertEquals(asList("rms://Brother John", "jar://rowboat.mid", "jar://twinkle.mid"),
                asList(midlet.songList.locatorList));

        Emulator.command("Check all");
        assertArrayEquals(new boolean[] {true, true, true}, selection(list));
        Emulator.command("Uncheck all");
        assertArrayEquals(new boolean[] {false, false, false}, selection(list));

        Emulator.command("Back");
        // The pause gives any repeat of the earlier FIRE time to reopen the list, which the
        // assertion would then catch.
        Emulator.pause(500);
        assertSame("the FIRE that opened the list opens it again", midlet.mainMenu, Emulator.current());
    }

    @Test
    public void songListOfASuiteWithoutSongsIsEmpty() throws Exception {
        Path jad = Files.createTempFile("nosongs", ".jad");
        // Copies the descriptor with its SongCount line set to 0, so the new instance has no
        // bundled songs, and the fresh in-memory stores hold no downloaded ones either.
        Files.write(jad, Files.readAllLines(Paths.get(Emulator.JAD)).stream()
                .map(line -> line.startsWith("SongCount:") ? "SongCount: 0" : line).collect(toList()));
        Emulator.start(jad.toString());
        Emulator.menuItem(0);
        assertEquals(0, ((List) Emulator.current()).size());
    }

    @Test
    public void manageDeletesTheCheckedSongs() throws Exception {
        Emulator.store("Sunny Day", new byte[] {0});
        Emulator.store("Brother John", new byte[] {0});
        Emulator.menuItem(2);
        List list = (List) Emulator.current();
        // The manage list keeps each store's own case, comes out in this order although Sunny Day
        // was stored first, and leaves out the OMAI_ver and OMAI_config stores written at start.
        assertEquals(asList("Brother John", "Sunny Day"), Emulator.entries(list));

        list.setSelectedIndex(0, true);
        Emulator.command("Xoa");
        assertEquals(asList("Sunny Day"), Emulator.entries((List) Emulator.current()));
        // Deleting a song removes its whole record store, not only the list row.
        assertFalse(asList(RecordStore.listRecordStores()).contains("Brother John"));

        Emulator.command("Chon tat ca");
        assertArrayEquals(new boolean[] {true}, selection((List) Emulator.current()));
        Emulator.command("Xoa");
        // Deleting the last song replaces the list with a Form whose first item says nothing has
        // been downloaded, and Back on that Form leads to the main menu.
        Form none = (Form) Emulator.current();
        assertTrue(((StringItem) none.get(0)).getText().startsWith("Chua co bai hat nao duoc tai ve"));
        Emulator.command("Back");
        assertSame(midlet.mainMenu, Emulator.current());
    }

    @Test
    public void helpOpensOnATapAndGoesBack() {
        // The point 50, 220 on the 240 by 320 screen falls on item index 3, so one tap both
        // selects Help and opens it.
        Emulator.tap(50, 220);
        assertEquals(3, midlet.mainMenu.selectedItem);
        assertEquals("Tro giup", Emulator.current().getTitle());
        Emulator.command("Tro lai");
        assertSame(midlet.mainMenu, Emulator.current());
    }

    @Test
    public void exitDestroysTheMidlet() {
        Emulator.game(Canvas.UP);
        assertEquals("UP from the first item wraps to the last", 4, midlet.mainMenu.selectedItem);
        // FIRE on the last item ends the MIDlet, which shows as the bridge's current MIDlet
        // changing.
        Emulator.game(Canvas.FIRE);
        Emulator.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private static boolean[] selection(List list) {
        // getSelectedFlags fills an array that must be at least list.size() long, one flag per
        // row.
        boolean[] flags = new boolean[list.size()];
        list.getSelectedFlags(flags);
        return flags;
    }
}
