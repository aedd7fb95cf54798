import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Sing and the in-song controls: the checked songs played on LyricCanvas, and MidiReader. */
public class SingTest {
    private OMAI_Karaoke midlet;
    private LyricCanvas screen;

    @Before
    public void start() {
        midlet = Emulator.start();
        screen = midlet.musicDisplay;
    }

    @Test
    public void checkedSongsAreSungThroughAndTheListComesBack() {
        play();
        singsThrough("Row Your Boat", 10);
        singsThrough("Twinkle Little Star", 14);
        Emulator.waitFor("the song list after the last song", () -> Emulator.current() == midlet.listSong);
    }

    @Test
    public void inSongMenuStopsMovesToTheNextSongAndGoesBackToTheList() {
        play();
        playing("Row Your Boat");
        Emulator.key('#');
        assertEquals(true, Emulator.field(screen, "muted"));
        Emulator.key('#');
        assertEquals(false, Emulator.field(screen, "muted"));

        Emulator.game(Canvas.FIRE);
        Emulator.waitFor("the menu to slide in", () -> screen.menu.visible);
        Emulator.game(Canvas.LEFT);
        assertEquals("LEFT from hide wraps to stop", 5, screen.menu.frameIndex);
        Emulator.game(Canvas.FIRE);
        assertEquals(Player.PREFETCHED, screen.player.getState());
        assertEquals(0, screen.player.getMediaTime());
        assertEquals(0, screen.songData.trackNumber);

        Emulator.game(Canvas.LEFT);
        Emulator.game(Canvas.FIRE);
        playing("Twinkle Little Star");
        Emulator.game(Canvas.FIRE);
        Emulator.waitFor("the menu to slide in", () -> screen.menu.visible);
        Emulator.game(Canvas.RIGHT);
        Emulator.game(Canvas.FIRE);
        assertSame(midlet.listSong, Emulator.current());
        assertNotEquals(Player.STARTED, screen.player.getState());
    }

    @Test
    public void anUnreadableSongShowsAMessageAndOkSkipsIt() throws Exception {
        RecordStore.openRecordStore("broken", true).closeRecordStore();
        Emulator.menuItem(0);
        ((List) Emulator.current()).setSelectedIndex(0, true);
        Emulator.command("Play");
        Emulator.waitFor("the message", () -> Emulator.current() instanceof Form);
        assertEquals("Bai hat broken khong su dung duoc, vui long tai lai bai hat nay !",
                ((StringItem) ((Form) Emulator.current()).get(0)).getText());
        Emulator.command("OK");
        Emulator.waitFor("the song list", () -> Emulator.current() == midlet.listSong);
    }

    @Test
    public void midiReaderReadsTitleLyricsAndTimesPastNoteOffMessages() {
        MidiReader song = new MidiReader(midlet.display);
        assertEquals(0, song.open("jar://twinkle.mid"));
        assertEquals("Twinkle Little Star", song.title);
        assertEquals(14, song.lyricCount);
        assertEquals("Twin", song.lyricLines[0]);
        assertEquals("are.\r", song.lyricLines[13]);
        // tick 960 at 480 ticks a quarter and 500000 us a quarter: 960 * (500000 / 480)
        assertEquals(999360, song.eventTimes[0]);
    }

    private void play() {
        Emulator.menuItem(0);
        Emulator.command("Check all");
        Emulator.command("Play");
    }

    private void playing(String title) {
        Emulator.waitFor(title + " to play", () -> Emulator.current() == screen && screen.player != null
                && screen.player.getState() == Player.STARTED && title.equals(screen.songData.title));
    }

    private void singsThrough(String title, int lyrics) {
        playing(title);
        Image shot = Image.createImage(240, 320);
        Emulator.device().paint(shot.getGraphics());
        int[] border = new int[1];
        shot.getRGB(border, 0, 1, 0, 150, 1, 1);
        assertEquals("the singing screen's border is on the screen", 0x0B7AD5, border[0] & 0xFFFFFF);
        assertEquals(lyrics, screen.songData.lyricCount);
        Emulator.waitFor(title + "'s lyrics to be sung", () -> screen.songData.trackNumber == lyrics
                || !title.equals(screen.songData.title));
        assertEquals(title, screen.songData.title);
    }
}
