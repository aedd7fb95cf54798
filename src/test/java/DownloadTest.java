/*
 * Drives the MIDlet's song download from start to finish against SongServer. The server listens on
 * a free local port, and the JVM's HTTP proxy settings point at that port. Each test types a code
 * on main menu item 1 and waits for the screen titled "Truyen thong" to go. It then checks the
 * alert text, the record store named after the song, and the song list. Every test starts a fresh
 * MIDlet whose record stores begin empty, so nothing one test stores is seen by the next.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Download a song by its code from the stand-in song server, reached through the JVM's proxy. */
public class DownloadTest {
    private OMAI_Karaoke midlet;
    private SongServer server;
    private int port;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, and the socket is closed at once so that SongServer
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new SongServer(port, new File("stubs/songs"));
        // With the proxy set to the server's own port, requests naming any host reach SongServer,
        // including requests for the song URL the server itself sends back.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        midlet = Emulator.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aSongIsDownloadedStoredAndListed() throws Exception {
        // The server answers with the name taken from the catalogue file 1234-Brother John.mid,
        // and the MIDlet shows it as the only entry of a List.
        ask("1234");
        assertEquals(asList("Brother John"), Emulator.entries((List) Emulator.current()));
        // Tai ve on that list fetches the file, and the alert then carries the text the server
        // sends back once the download is reported.
        Emulator.command("Tai ve");
        assertEquals("the server's confirmation", "connect successful", alert());
        // The store is named after the song, and its first record (RMS record ids start at 1) must
        // match the served file byte for byte.
        RecordStore store = RecordStore.openRecordStore("Brother John", false);
        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/1234-Brother John.mid").toPath()), store.getRecord(1));
        store.closeRecordStore();

        Emulator.command("Bo qua");
        Emulator.command("Tro lai");
        Emulator.menuItem(0);
        // The downloaded song joins the bundled ones, lower-cased and sorted, with locatorList[0]
        // as its locator. open returning 0 and the title read back show the stored bytes are a
        // readable MIDI file.
        assertEquals(asList("brother john", "rowboat", "twinkle"), Emulator.entries((List) Emulator.current()));
        MidiReader song = new MidiReader(midlet.display);
        assertEquals(0, song.open(midlet.songList.locatorList[0]));
        assertEquals("Brother John", song.title);

        Emulator.command("Back");
        // The server now answers "connect successful" for this code, and the MIDlet shows that
        // reply as the invalid-code alert.
        ask("1234");
        assertTrue("a code downloaded once", alert().startsWith("Ma so bai hat khong hop le"));
    }

    @Test
    public void anUnknownCodeOrAStoppedServerGivesItsAlert() {
        Emulator.menuItem(1);
        // A 3-digit code leaves the Tai bai hat screen current; the title is checked after
        // command's 300 ms pause.
        code("123");
        Emulator.command("Tai ve");
        assertEquals("a code of 3 digits does nothing", "Tai bai hat", Emulator.current().getTitle());

        // No catalogue file has the code 9999, so the server replies "2".
        code("9999");
        Emulator.command("Tai ve");
        Emulator.waitFor("the alert", () -> "Alert".equals(Emulator.current().getTitle()));
        assertEquals("Khong co bai hat da yeu cau !", alert());

        // With the server stopped the connection fails, and Lam lai on the alert sends the request
        // again.
        server.stop();
        Emulator.command("Lam lai");
        Emulator.waitFor("the alert", () -> "Alert".equals(Emulator.current().getTitle()));
        assertTrue(alert().startsWith("Mang dang bi nghen"));
    }

    @Test
    public void aSongAlreadyInTheListIsNotDownloadedAgain() throws Exception {
        // A store that already carries the song's name makes the MIDlet refuse the download, and
        // record 1 still holds the single byte afterwards.
        Emulator.store("Brother John", new byte[] {1});
        ask("1234");
        Emulator.command("Tai ve");
        assertEquals("Bai hat nay da co trong chuong trinh.Vui long tai bai hat khac !", alert());
        RecordStore store = RecordStore.openRecordStore("Brother John", false);
        assertArrayEquals(new byte[] {1}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void aSongCutShortIsNotStored() throws Exception {
        // The catalogue server is stopped so that this HttpServer can bind the port the proxy
        // settings name.
        server.stop();
        // a server that names a song of 100 bytes and sends 10 of them
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cut.createContext("/", ex -> {
            // Any path ending in .mid gets the short body. Every other request, including the code
            // query, gets a NAME;URL;SIZE reply that promises 100 bytes.
            boolean song = ex.getRequestURI().getPath().endsWith(".mid");
            byte[] body = song ? new byte[10] : "Cut Song;http://songs.example/cut.mid;100".getBytes();
            // The declared length is 100, but only 10 bytes are written before the exchange
            // closes, so the MIDlet's read ends early.
            ex.sendResponseHeaders(200, song ? 100 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        cut.start();
        try {
            ask("5678");
            Emulator.command("Tai ve");
            assertEquals("Loi phat sinh luc doc/ghi bai hat Cut Song !\n", alert());
            // The partial song must leave no record store behind.
            assertFalse(asList(RecordStore.listRecordStores()).contains("Cut Song"));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            cut.stop(0);
        }
    }

    /**
     * Opens menu item 1, types the code and sends it, then waits up to 20 s for the "Truyen thong"
     * screen to give way to whatever the answer brings.
     */
    private void ask(String songCode) {
        Emulator.menuItem(1);
        code(songCode);
        Emulator.command("Tai ve");
        Emulator.waitFor("the server's answer", () -> !"Truyen thong".equals(Emulator.current().getTitle()));
    }

    /**
     * Sets the text of mainMenu's private songCodeField directly, with no key presses.
     */
    private void code(String songCode) {
        ((TextField) Emulator.field(midlet.mainMenu, "songCodeField")).setString(songCode);
    }

    /**
     * Every alert's text is read from mainMenu's alertText StringItem, once a screen titled Alert
     * is current.
     */
    private String alert() {
        Emulator.waitFor("the alert", () -> "Alert".equals(Emulator.current().getTitle()));
        return ((StringItem) Emulator.field(midlet.mainMenu, "alertText")).getText();
    }
}
