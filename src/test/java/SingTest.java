/*
 * Plays songs on the MIDlet's LyricCanvas and checks what a singer sees: songs sung through in
 * list order, the in-song menu driven by game keys, a message for an unreadable store, and
 * MidiReader's titles, lyric lines and event times. Some songs are built byte by byte by midi and
 * put into record stores, where the song list finds them as downloaded songs. Playing runs on the
 * MIDlet's own threads, so tests poll the player state and songData.lyricIndex. They also read the
 * canvas's menu, player and lines directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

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
        // musicDisplay is the one LyricCanvas every song plays on, so it is fetched once per test.
        screen = midlet.musicDisplay;
    }

    @Test
    public void checkedSongsAreSungThroughAndTheListComesBack() {
        play();
        // Songs play in list order, and 10 and 14 are the lyric counts each song must reach before
        // the next one starts.
        singsThrough("Row Your Boat", 10);
        singsThrough("Twinkle Little Star", 14);
        // After the last checked song, the MIDlet goes back to listSong on its own.
        Emulator.waitFor("the song list after the last song", () -> Emulator.current() == midlet.listSong);
    }

    @Test
    public void inSongMenuStopsMovesToTheNextSongAndGoesBackToTheList() {
        play();
        playing("Row Your Boat");
        // '#' is the pound key's code; each press flips the private muted flag, so two presses
        // bring it back to false.
        Emulator.key('#');
        assertEquals(true, Emulator.field(screen, "muted"));
        Emulator.key('#');
        assertEquals(false, Emulator.field(screen, "muted"));

        // FIRE during a song slides the menu in, and the wait covers the animation.
        Emulator.game(Canvas.FIRE);
        Emulator.waitFor("the menu to slide in", () -> screen.menu.visible);
        Emulator.game(Canvas.LEFT);
        assertEquals("LEFT from hide wraps to stop", 5, screen.menu.frameIndex);
        // Choosing stop leaves the player PREFETCHED at media time 0 and moves the lyric position
        // back to the first line.
        Emulator.game(Canvas.FIRE);
        assertEquals(Player.PREFETCHED, screen.player.getState());
        assertEquals(0, screen.player.getMediaTime());
        assertEquals(0, screen.songData.lyricIndex);

        // One more LEFT from stop, then FIRE, moves on to the next checked song.
        Emulator.game(Canvas.LEFT);
        Emulator.game(Canvas.FIRE);
        playing("Twinkle Little Star");
        Emulator.game(Canvas.FIRE);
        Emulator.waitFor("the menu to slide in", () -> screen.menu.visible);
        Emulator.game(Canvas.RIGHT);
        Emulator.game(Canvas.FIRE);
        // RIGHT then FIRE shows listSong at once and leaves the player in a state other than
        // STARTED.
        assertSame(midlet.listSong, Emulator.current());
        assertNotEquals(Player.STARTED, screen.player.getState());
    }

    @Test
    public void anUnreadableSongShowsAMessageAndOkSkipsIt() throws Exception {
        // An empty store with no record still counts as a downloaded song, and "broken" sorts
        // first in lower case, so row 0 is this song.
        RecordStore.openRecordStore("broken", true).closeRecordStore();
        Emulator.menuItem(0);
        ((List) Emulator.current()).setSelectedIndex(0, true);
        Emulator.command("Play");
        Emulator.waitFor("the message", () -> Emulator.current() instanceof Form);
        assertEquals("Bai hat broken khong su dung duoc, vui long tai lai bai hat nay !",
                ((StringItem) ((Form) Emulator.current()).get(0)).getText());
        // OK skips the broken song, and since no other song is checked, the list comes back.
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
        // Lyric lines keep the carriage return that is part of the text.
        assertEquals("are.\r", song.lyricLines[13]);
        // tick 960 at 480 ticks a quarter and 500000 us a quarter: 960 * (500000 / 480)
        assertEquals(999360, song.eventTimes[0]);
    }

    @Test
    public void aLyricWiderThanALineStandsAloneAndTheFontSkipsWhatItLacks() throws Exception {
        // 1920 ticks at 480 a quarter: the first lyric comes after a 2 s count-in
        Emulator.store("wide", midi(new Object[] {0, 0xFF, 0x03, "Wide", 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x2F, 0},
                new Object[] {0x8F, 0x00, 0xFF, 0x05, "Supercalifragilisticexpialidocious ", 0x83, 0x60, 0xFF, 0x05,
                        "is wide.", 0x83, 0x60, 0xFF, 0x2F, 0}));
        Emulator.menuItem(0);
        ((List) Emulator.current()).setSelectedIndex(2, true);
        Emulator.command("Play");
        playing("Wide");
        // The long lyric takes topLine on its own, and the next lyric goes to bottomLine rather
        // than joining it.
        assertEquals("Supercalifragilisticexpialidocious ", screen.topLine);
        assertEquals("is wide.", screen.bottomLine);
        Emulator.waitFor("both lyrics to be sung", () -> screen.songData.lyricIndex == 2);

        // U+0100 is a character the font lacks; the step passes as long as drawing the string
        // throws nothing.
        new FontRenderer().drawString(Image.createImage(240, 20).getGraphics(), 0, 1, "\u0100 wide");
    }

    @Test
    public void midiReaderSkipsOtherMetaEventsAndFollowsTempoChanges() throws Exception {
        // Tempo 500000, 250000 and 1000000 us a quarter from ticks 0, 480 and 960 in the first
        // track; a port prefix, then lyrics at 960, 1440 and 2400 and tempo 500000 from 1920 in the
        // second.
        Emulator.store("tempo", midi(new Object[] {0, 0xFF, 0x03, "Tempo", 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,
                0x83, 0x60, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90, 0x83, 0x60, 0xFF, 0x51, 3, 0x0F, 0x42, 0x40, 0, 0xFF, 0x2F, 0},
                new Object[] {0, 0xFF, 0x21, 1, 0, 0x87, 0x40, 0xFF, 0x05, "One ", 0x83, 0x60, 0xFF, 0x05, "two ",
                        0x83, 0x60, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x83, 0x60, 0xFF, 0x05, "three.", 0, 0xFF, 0x2F, 0}));
        MidiReader song = new MidiReader(midlet.display);
        assertEquals(0, song.open("rms://tempo"));
        // With three lyrics, eventTimes is compared only on its first three entries, one per
        // lyric.
        assertEquals(3, song.lyricCount);
        // 480 * 1041 + 480 * 520; then + 480 * 2083; then + 480 * 2083 + 480 * 1041
        assertArrayEquals(new long[] {749280, 1749120, 3248640}, java.util.Arrays.copyOf(song.eventTimes, 3));
    }

    @Test
    public void aSkinRecordStoreIsReadAsTheSkin() throws Exception {
        // The bundled SKIN.DAT, copied into a Skin_plain store, must be read from there by
        // SkinAnimator's constructor, giving imageHeight 40.
        Emulator.store("Skin_plain", Files.readAllBytes(Paths.get("src/main/resources/data/SKIN.DAT")));
        SkinAnimator skin = new SkinAnimator(Image.createImage(240, 320).getGraphics());
        skin.stopped = true;
        assertEquals(40, skin.imageHeight);
    }

    /** A MIDI file of 480 ticks a quarter with these tracks; a String is a meta event's length and text. */
    private static byte[] midi(Object[]... tracks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header chunk: length 6, format 1, the track count in a single byte, then the division of
        // 480 ticks; the count must stay below 256.
        out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, (byte) tracks.length, 0x01, (byte) 0xE0});
        for (Object[] track : tracks) {
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            for (Object part : track)
                if (part instanceof String) {
                    events.write(((String) part).length());
                    events.write(((String) part).getBytes("ISO-8859-1"));
                } else
                    events.write((Integer) part);
            // Only the last of the four length bytes is filled in, so each track's events must
            // stay under 256 bytes.
            out.write(new byte[] {'M', 'T', 'r', 'k', 0, 0, 0, (byte) events.size()});
            events.writeTo(out);
        }
        return out.toByteArray();
    }

    private void play() {
        Emulator.menuItem(0);
        Emulator.command("Check all");
        Emulator.command("Play");
    }

    private void playing(String title) {
        // Ready means the LyricCanvas is on screen, its player exists and is STARTED, and the
        // loaded song has this title; the null check guards the getState call.
        Emulator.waitFor(title + " to play", () -> Emulator.current() == screen && screen.player != null
                && screen.player.getState() == Player.STARTED && title.equals(screen.songData.title));
    }

    private void singsThrough(String title, int lyrics) {
        playing(title);
        // Paints the device screen into a 240 by 320 image and reads the single pixel at x 0, y
        // 150; the mask drops the alpha byte before the RGB comparison.
        Image shot = Image.createImage(240, 320);
        Emulator.device().paint(shot.getGraphics());
        int[] border = new int[1];
        shot.getRGB(border, 0, 1, 0, 150, 1, 1);
        assertEquals("the singing screen's border is on the screen", 0x0B7AD5, border[0] & 0xFFFFFF);
        assertEquals(lyrics, screen.songData.lyricCount);
        // Stops waiting when every lyric has been reached, or when another song has taken over. In
        // the second case the title check below fails, so a song cut short shows up as a wrong
        // title rather than a timeout.
        Emulator.waitFor(title + "'s lyrics to be sung", () -> screen.songData.lyricIndex == lyrics
                || !title.equals(screen.songData.title));
        assertEquals(title, screen.songData.title);
    }
}
