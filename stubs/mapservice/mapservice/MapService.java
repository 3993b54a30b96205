package mapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Replaces the app's map server http://www.mapservice.example/service.php, in-process for the tests
 * and the start. The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=port()), so requests arrive with the absolute URL. Any other host is refused
 * with HTTP 403 and no body; so the licence host www.navservice.example always is, and
 * RemoteLoader.fetchText gives null. GET and POST are answered alike; bad requests get HTTP 400,
 * unknown files 404. Everything comes from the data folder or from what was stored in it.
 *
 * Data folder:
 *   maps/CODE.tmx      map files in the engine stand-in's text format; the first record
 *                      TMX|code|title|version gives the title and the version
 *   files/NAME.ver     one line "fileName;version" for the data file NAME (SPEEDCAM, MAPSPOLY,
 *                      TEXTINFO); the file itself is files/fileName
 *   comments.txt       written here, a line per comment: obj|lat|lon|rating|dateMillis|language|text
 *   events.txt         written here, a line per event: seconds|code|details|lat|lon
 *   jams.dat           written here: the move-data ints received, 4 bytes little-endian each
 *
 * Requests (query of service.php). With "&pack" the reply is packed as RemoteLoader.fetchPacked
 * reads it: 0xFF, a zlib stream, the sum of the zlib bytes mod 256.
 *   maplist            Windows-1251 text, a group "title;CODE.tmx;version;size in bytes" per map
 *                      (by file name), groups joined by ';'
 *   file=N&info        Windows-1251 "fileName;size in bytes;version"; N is a data file NAME or a
 *                      map file name CODE.tmx as in maplist
 *   file=N[&offset=K]  the file's bytes from K on, not packed
 *   comment=X, event=X X = RemoteLoader.compressAndEncode(URLEncoder.encode(S, "UTF-8")); the reply
 *                      is URL-encoded UTF-8 text. Lat/lon are microdegrees; text has '\n' as TAB.
 *     S = OBJ|obj|lat|lon|key|dateMillis|rating|language|text: stores a comment; reply "OK"
 *     S = OBJ|obj|lat|lon|key||||: reply "OBJ", then a line "rating|dateMillis|language|text" for
 *         each comment stored for that obj, lat and lon, oldest first
 *     S = EVT|key|code|details|lat|lon: stores an event; reply "OK"
 *     S = EVT|key|LOAD|0|lat|lon: reply "EVT", the server time (s since 1970), the minutes to the
 *         next poll, then a line "seconds|number|code|details|lat|lon" for each stored event
 *         (number counts from 1), as DynamicEvents.parseEvents reads it
 *   jam=X              X = compressAndEncode(S), S = JAM|SAVE or LOAD|key|lat|lon|name.day|n, then
 *                      '|' and 4n bytes when n > 0: the n ints are stored. Reply to SAVE "OK", to
 *                      LOAD: "TMJ", byte 2 (two 4-byte records), m as int32 little-endian, the
 *                      minutes to the next poll and 3 zero bytes, then the last m stored ints
 *                      (m at most 16384); so the engine gets m and the m ints.
 */
public class MapService
{
    private static final String HOST = "www.mapservice.example";
    private static final int POLL_MINUTES = 10;
    private static final int MAX_JAM_INTS = 16384;
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private final File dir;
    private final HttpServer server;

    private MapService(File dataDir) throws IOException
    {
        dir = dataDir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "mapservice");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static MapService start(File dataDir) throws IOException
    {
        MapService service = new MapService(dataDir);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(service.server::start);
        starter.setDaemon(true);
        starter.start();
        try
        {
            starter.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return service;
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            exchange.getRequestBody().readAllBytes();
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null)
                host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            if (!HOST.equalsIgnoreCase(host) || !"/service.php".equals(uri.getPath()))
            {
                reply(exchange, 403, null);
                return;
            }
            byte[] body;
            int code = 200;
            try
            {
                body = answer(query(uri.getRawQuery()));
                if (body == null)
                    code = 404;
            }
            catch (Exception e)
            {
                body = null;
                code = 400;
            }
            reply(exchange, code, body);
        }
        finally
        {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> result = new HashMap<>();
        if (raw != null)
            for (String part : raw.split("&"))
            {
                int eq = part.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF8),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), UTF8));
            }
        return result;
    }

    /** The reply body, or null when the file asked for is unknown; throws on a bad request. */
    private byte[] answer(Map<String, String> q) throws IOException
    {
        byte[] body;
        if (q.containsKey("maplist"))
            body = mapList().getBytes(CP1251);
        else if (q.containsKey("file"))
        {
            String[] file = dataFile(q.get("file"));
            if (file == null)
                return null;
            byte[] bytes = Files.readAllBytes(new File(file[2]).toPath());
            if (q.containsKey("info"))
                body = (file[0] + ";" + bytes.length + ";" + file[1]).getBytes(CP1251);
            else
            {
                int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
                body = Arrays.copyOfRange(bytes, Math.min(offset, bytes.length), bytes.length);
            }
        }
        else if (q.containsKey("comment"))
            body = URLEncoder.encode(comment(URLDecoder.decode(decodeRequest(q.get("comment")), UTF8)), UTF8).getBytes(LATIN1);
        else if (q.containsKey("event"))
            body = URLEncoder.encode(event(URLDecoder.decode(decodeRequest(q.get("event")), UTF8)), UTF8).getBytes(LATIN1);
        else if (q.containsKey("jam"))
            body = jam(decodeRequest(q.get("jam")));
        else
            throw new IllegalArgumentException("unknown request");
        return q.containsKey("pack") ? pack(body) : body;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty)
            exchange.getResponseBody().write(body);
    }

    /** Undoes RemoteLoader.compressAndEncode: hex pairs XOR a key from 82 (+3), 0xFF, zlib, sum. */
    private static String decodeRequest(String hex) throws IOException
    {
        if (hex.length() < 6 || hex.length() % 2 != 0)
            throw new IllegalArgumentException("bad request");
        byte[] clear = new byte[hex.length() / 2 - 1];
        int key = 82, sum = 0;
        for (int i = 0; i < clear.length; i++)
        {
            clear[i] = (byte)(Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key);
            sum += clear[i] & 0xff;
            key = (key + 3) & 0xff;
        }
        if ((clear[0] & 0xff) != 0xff || ((sum & 0xff) ^ key) != Integer.parseInt(hex.substring(hex.length() - 2), 16))
            throw new IllegalArgumentException("bad request");
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(clear, 1, clear.length - 1));
        return new String(in.readAllBytes(), LATIN1);
    }

    private static byte[] pack(byte[] payload) throws IOException
    {
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib))
        {
            out.write(payload);
        }
        byte[] z = zlib.toByteArray();
        int sum = 0;
        for (byte b : z)
            sum += b & 0xff;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(0xff);
        result.write(z, 0, z.length);
        result.write(sum & 0xff);
        return result.toByteArray();
    }

    /** The fields of a map file's first record TMX|code|title|version, or null. */
    private static String[] mapRecord(File file) throws IOException
    {
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), UTF8))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                String[] fields = line.split("\\|", -1);
                return fields.length >= 4 && fields[0].equals("TMX") ? fields : null;
            }
        }
        return null;
    }

    private String mapList() throws IOException
    {
        File[] files = new File(dir, "maps").listFiles((d, name) -> name.endsWith(".tmx"));
        StringBuilder out = new StringBuilder();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                String[] map = mapRecord(file);
                if (map == null)
                    continue;
                if (out.length() > 0)
                    out.append(';');
                out.append(map[2].replace(';', ',')).append(';').append(file.getName()).append(';')
                        .append(map[3].trim().replace(';', ',')).append(';').append(file.length());
            }
        }
        return out.toString();
    }

    /** {file name, version, path} of the data file NAME or the map file CODE.tmx, or null. */
    private String[] dataFile(String name) throws IOException
    {
        if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith("."))
            return null;
        File ver = new File(dir, "files/" + name + ".ver");
        if (ver.isFile())
        {
            String[] fields = new String(Files.readAllBytes(ver.toPath()), UTF8).trim().split(";");
            File file = new File(dir, "files/" + fields[0]);
            return file.isFile() ? new String[] { fields[0], fields[1].trim(), file.getPath() } : null;
        }
        File map = new File(dir, "maps/" + name);
        String[] record = name.endsWith(".tmx") && map.isFile() ? mapRecord(map) : null;
        return record == null ? null : new String[] { name, record[3].trim(), map.getPath() };
    }

    private synchronized String comment(String request) throws IOException
    {
        String[] f = request.split("\\|", 9);
        if (f.length < 9 || !f[0].equals("OBJ"))
            throw new IllegalArgumentException("bad comment");
        String object = clean(f[1]) + "|" + Integer.parseInt(f[2]) + "|" + Integer.parseInt(f[3]) + "|";
        File store = new File(dir, "comments.txt");
        if (f[5].length() > 0)
        {
            append(store, object + Integer.parseInt(f[6]) + "|" + Long.parseLong(f[5]) + "|" + clean(f[7]) + "|" + clean(f[8]));
            return "OK";
        }
        StringBuilder out = new StringBuilder("OBJ");
        for (String line : lines(store))
            if (line.startsWith(object))
                out.append('\n').append(line.substring(object.length()));
        return out.toString();
    }

    private synchronized String event(String request) throws IOException
    {
        String[] f = request.split("\\|", -1);
        int n = f.length;
        if (n < 6 || !f[0].equals("EVT"))
            throw new IllegalArgumentException("bad event");
        String position = Integer.parseInt(f[n - 2]) + "|" + Integer.parseInt(f[n - 1]);
        long now = System.currentTimeMillis() / 1000;
        File store = new File(dir, "events.txt");
        if (!f[2].equals("LOAD"))
        {
            String details = String.join("/", Arrays.copyOfRange(f, 3, n - 2));
            append(store, now + "|" + clean(f[2]) + "|" + clean(details) + "|" + position);
            return "OK";
        }
        StringBuilder out = new StringBuilder("EVT\n" + now + "\n" + POLL_MINUTES);
        List<String> events = lines(store);
        for (int i = 0; i < events.size(); i++)
            out.append('\n').append(events.get(i).replaceFirst("\\|", "|" + (i + 1) + "|"));
        return out.toString();
    }

    private synchronized byte[] jam(String request) throws IOException
    {
        String[] f = request.split("\\|", 8);
        if (f.length < 7 || !f[0].equals("JAM"))
            throw new IllegalArgumentException("bad jam");
        int n = Integer.parseInt(f[6]);
        File store = new File(dir, "jams.dat");
        if (n > 0)
        {
            byte[] data = f[7].getBytes(LATIN1);
            if (data.length != 4 * n)
                throw new IllegalArgumentException("bad move data");
            try (FileOutputStream out = new FileOutputStream(store, true))
            {
                out.write(data);
            }
        }
        if (!f[1].equals("LOAD"))
            return "OK".getBytes(LATIN1);
        byte[] stored = store.isFile() ? Files.readAllBytes(store.toPath()) : new byte[0];
        int m = Math.min(stored.length / 4, MAX_JAM_INTS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'T', 'M', 'J', 2, (byte)m, (byte)(m >> 8), (byte)(m >> 16), (byte)(m >> 24),
                POLL_MINUTES, 0, 0, 0 });
        out.write(stored, stored.length / 4 * 4 - 4 * m, 4 * m);
        return out.toByteArray();
    }

    /** A stored field: no '|', and no line break. */
    private static String clean(String field)
    {
        return field.replace('|', '/').replace('\n', '\t').replace('\r', ' ');
    }

    private static void append(File store, String line) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(store, true))
        {
            out.write((line + "\n").getBytes(UTF8));
        }
    }

    private static List<String> lines(File store) throws IOException
    {
        return store.isFile() ? Files.readAllLines(store.toPath(), UTF8) : new ArrayList<>();
    }
}
