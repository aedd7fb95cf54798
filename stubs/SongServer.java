/*
 * Stand-in for the song server (www.songservice.example) that SongDownloader and
 * MenuCanvas.downloadSongs talk to; the real one can't be had. It listens on 127.0.0.1 and the
 * MIDlet reaches it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT). Its catalogue is a folder of MIDI files named CODE-NAME.mid, CODE being
 * 4 or more digits.
 *
 * Run: java stubs/SongServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SongServer {
    private final Map<String, File> songs = new TreeMap<>();
    private final Set<String> downloaded = new HashSet<>();
    private final HttpServer server;

    public SongServer(int port, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null)
            throw new IOException("no catalogue folder " + folder);
        for (File f : files)
            if (f.getName().matches("\\d{4,}-.+\\.mid"))
                songs.put(f.getName().substring(0, f.getName().indexOf('-')), f);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/servlet/downloadSong", this::downloadSong);
        server.createContext("/songs/", this::songFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String name(File song) {
        String n = song.getName();
        return n.substring(n.indexOf('-') + 1, n.length() - 4);
    }

    private static String param(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(key + "="))
                    return pair.substring(key.length() + 1);
        return "";
    }

    // NAME;URL;SIZE for a song to fetch, 2 for an unknown code, "connect successful" for a code
    // already downloaded; downloadedOK records the code and confirms with "connect successful".
    private synchronized void downloadSong(HttpExchange ex) throws IOException {
        String code = param(ex, "songID");
        File song = songs.get(code);
        String reply;
        if (song == null)
            reply = "2";
        else if (param(ex, "downloadStatus").equals("downloadedOK")) {
            downloaded.add(code);
            reply = "connect successful";
        } else if (downloaded.contains(code))
            reply = "connect successful";
        else
            reply = name(song) + ";http://" + ex.getRequestHeaders().getFirst("Host") + "/songs/" + code
                    + ".mid;" + song.length();
        send(ex, 200, reply.getBytes("UTF-8"));
    }

    private void songFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File song = songs.get(path.substring("/songs/".length()).replace(".mid", ""));
        if (song == null)
            send(ex, 404, new byte[0]);
        else
            send(ex, 200, Files.readAllBytes(song.toPath()));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new SongServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("song server on 127.0.0.1:" + args[0] + ", catalogue " + args[1]);
    }
}
